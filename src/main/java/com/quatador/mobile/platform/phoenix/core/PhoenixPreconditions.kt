/*
 * Checks at startup that the app's account type, client configuration, manifest permissions and
 * optional modules are set up, throwing PhoenixException at the first problem found. validate is
 * the entry point: it runs the resource checks on the application context, then the initialization
 * check and finally the account key checks. The initialized flag is process-wide state that
 * setInitialized must set to true beforehand, or validate fails with
 * PHOENIX_INIT_SHOULD_BE_CALLED_FIRST once the earlier checks pass.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import com.quatador.mobile.platform.phoenix.core.PhoenixException.ExceptionType.*
import com.quatador.mobile.platform.phoenix.core.PhoenixException.ReadMeSection.*

import instantapps.InstantAppUtils

import java.util.regex.Pattern

import res.R

/**
 * Validate accountType and client info
 *
 */
object PhoenixPreconditions {
    /**
     * Joined into one regex alternation by getAccountTypePattern.
     */
    private val packagePrefixes: Iterable<String> = listOf(
            "com.quatador.mobile.",
            "com.yahoo.mobile.")

    private val allowedPackagePrefixes = packagePrefixes

    private var yakChecked = false
    private var initialized = false

    /**
     * Validate the accountType xml
     *
     * @param context current context
     */
    private fun validateAccountType(context: Context) {
        // Both strings must be non-empty before the pattern check, so an empty type fails here
        // rather than as a mismatch.
        if (TextUtils.isEmpty(context.getString(R.string.auth_account_type))) {
            throw PhoenixException(ACCOUNT_TYPE_SHOULD_NOT_BE_EMPTY, ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }

        if (TextUtils.isEmpty(context.getString(R.string.auth_account_label))) {
            throw PhoenixException(ACCOUNT_AUTHENTICATOR_LABEL_SHOULD_NOT_BE_EMPTY, ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }

        // matches() must cover the whole string, but the trailing .* lets any suffix follow an
        // allowed prefix.
        val pattern = Pattern.compile(getAccountTypePattern())
        val matcher = pattern.matcher(context.getString(R.string.auth_account_type))
        if (!matcher.matches()) {
            throw PhoenixException(ACCOUNT_TYPE_MISMATCH, ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }

    }

    private fun validateClientConfig(context: Context) {
        val metadata = PhoenixUtils.AppMetadata.getMetaData(context)
        // Manifest metadata takes precedence: if it holds a client id or a top-level domain,
        // resource values only trigger a log message and the redirect activity class becomes
        // required; otherwise all three resource strings must be non-empty, checked in order.
        if (metadata != null && (!TextUtils.isEmpty(metadata.getString("phoenix_client_id")) || !TextUtils.isEmpty(metadata.getString("phoenix_oath_idp_top_level_domain")))) {
            // This means auth_config is in the manifest.
            if (!TextUtils.isEmpty(context.getString(R.string.phoenix_client_id)) || !TextUtils.isEmpty(context.getString(R.string.phoenix_oath_idp_top_level_domain)) || !TextUtils.isEmpty(context.getString(R.string.phoenix_redirect_uri))) {
                PhoenixUtils.Logger2.verbose("PhoenixPreconditions", "Please remove client_id, oath_idp_top_level_domain, redirect_uri from resource file, more details here")
            }
            requireRedirectActivity()
        } else {
            if (TextUtils.isEmpty(context.getString(R.string.phoenix_client_id))) {
                throw PhoenixException(CLIENT_ID_SHOULD_NOT_BE_EMPTY, AUTH_CONFIG_XML_SECTION)
            }

            if (TextUtils.isEmpty(context.getString(R.string.phoenix_oath_idp_top_level_domain))) {
                throw PhoenixException(OATH_IDP_TOP_LEVEL_DOMAIN_SHOULD_NOT_BE_EMPTY, AUTH_CONFIG_XML_SECTION)
            }

            if (TextUtils.isEmpty(context.getString(R.string.phoenix_redirect_uri))) {
                throw PhoenixException(REDIRECT_URI_SHOULD_NOT_BE_EMPTY, AUTH_CONFIG_XML_SECTION)
            }
        }
    }

    private fun requireRedirectActivity() {
        try {
            // Only checks that the class can be loaded; a missing class is reported as a missing
            // module.
            requireClass("com.quatador.mobile.platform.phoenix.core.PhoenixRedirectUriReceiverActivity")
        } catch (ex: ClassNotFoundException) {
            throw PhoenixException(APP_LINKS_MODULE_MISSING, APP_LINKS_MODULE_SECTION)
        }

    }

    /**
     * Check the yahoo inter app permission.
     *
     * @param context current context
     */
    private fun checkPermissions(context: Context) {
        try {
            // Scans the permissions this package declares for the one inter-app permission named
            // below; finding it throws, while a failed package lookup is only printed.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = packageInfo.permissions
            if (permissions != null && permissions.isNotEmpty()) {
                for (p in permissions) {
                    if (p.name == "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP") {
                        throw PhoenixException(
                                NON_YAHOO_APP_SHOULD_REMOVE_YAHOO_INTER_APP_PERMISSION, ANDROID_MANIFEST_SECTION)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Check if Phoenix is initialized correctly
     */
    private fun checkInitialized() {
        if (!initialized) {
            throw PhoenixException(PHOENIX_INIT_SHOULD_BE_CALLED_FIRST, PHOENIX_INIT_SECTION)
        }
    }

    private fun checkNotificationIcon(context: Context) {
        // The icon is required only when background execution is unsupported; getIdentifier
        // returns 0 when no drawable of that name exists.
        val isBackgroudExecutionSupported = context.resources.getBoolean(R.bool.is_background_execution_supported)
        val id = context.resources.getIdentifier("app_push_notification_icon", "drawable", context.packageName)
        if (id == 0 && !isBackgroudExecutionSupported) {
            PhoenixUtils.Logger2.debug("Yak", "Yak Notification icon is not defined correctly, please make sure R.drawable.app_push_notification_icon is available")
            throw PhoenixException(
                    ACCOUNT_KEY_NOTIFICATION_ICON_MISSING, ACCOUNT_KEY_NOTIFICATION_ICON_SECTION)
        }
    }

    private fun validateYak(context: Context) {
        if (yakChecked) return
        // Account key checks apply only to apps that are not instant apps and for which the domain
        // check in PhoenixUtils returns true.
        if (!InstantAppUtils.isInstantApp(context) && PhoenixUtils.isYahooDomain(context)) {
            requireAccountKeyActivity()
            checkNotificationIcon(context)
        }
    }

    private fun requireAccountKeyActivity() {
        try {
            requireClass("com.quatador.mobile.platform.phoenix.core.AccountKeyActivity")
        } catch (ex: ClassNotFoundException) {
            throw PhoenixException(YAK_MODULE_MISSING, YAK_MODULE_SECTION)
        }

    }

    /**
     * Validate the account type, client id, oath-idp-top-level-domain, and redirect uri.
     *
     * @param context current context
     */
    fun validate(context: Context) {
        val applicationContext = context.applicationContext
        // Configuration errors are raised before the initialization check, so a misconfigured app
        // reports its resource problem even if setInitialized was never called.
        validateAccountType(applicationContext)
        validateClientConfig(applicationContext)
        if (applicationContext.getString(R.string.auth_account_type) != "com.yahoo.mobile.client.share.account") {
            // Non-yahoo apps is not allowed to use android.permission.YAHOO_INTER_APP
            // inter-app communication which is limited to yahoo apps only.
            checkPermissions(applicationContext)
        }

        checkInitialized()
        validateYak(context)
    }

    fun getAccountTypePattern(): String {
        // For prefixes [a., b.] this returns ^(a.|b.).*, which accepts a.x or b.y but not c.z.
        return "^(${TextUtils.join("|", allowedPackagePrefixes)}).*"
    }

    @Throws(ClassNotFoundException::class)
    fun requireClass(className: String) {
        // Class.forName also runs the class's static initializer when it loads the class.
        Class.forName(className)
    }

    fun setInitialized(initialized: Boolean) {
        // The object qualifier is needed because the parameter shadows the property of the same
        // name.
        PhoenixPreconditions.initialized = initialized
    }
}

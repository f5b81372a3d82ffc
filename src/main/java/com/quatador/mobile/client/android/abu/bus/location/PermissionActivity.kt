/*
 * Requests location permissions and reports a map of permission to granted state to a callback
 * supplied by the caller. The companion's createIntent checks current grants first. If fine
 * location is granted, or only coarse is granted and the preference says never to ask again, it
 * invokes the callback at once and returns null. Otherwise it builds an intent carrying the
 * permission array plus either a rationale strategy or an upgrade flag, and parks the callback in
 * a static field. onCreate reads those extras, registers the launcher, and shows either the
 * upgrade screen or the rationale screen. onPermissionResult and the screen callbacks end in
 * deliverResultAndFinish.
 */
package com.quatador.mobile.client.android.abu.bus.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.estimation.AppPreferences
import app.location.LocationHelper
import app.resources2.R
import app.util3.launchActivity
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import okhttp3.internal.toImmutableList

class PermissionActivity : AppCompatActivity() {

    /**
     * Only permissions and retryStrategy travel in the intent; onResult cannot be put in an extra,
     * so the intent builders move it into resultCallback.
     */
    data class PermissionCallback(
        val permissions: List<String>,
        val onResult: ((Map<String, Boolean>) -> Unit)? = null,
        val retryStrategy: PermissionRationale
    )

    /**
     * Assigned in onCreate only after the early-exit check, so only code reached after that check
     * may launch it.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Becomes true once the rationale screen reports it was displayed. After that, a further
     * denial finishes the activity instead of showing the dialog again.
     */
    private val rationaleAccepted = mutableStateOf(false)
    /**
     * Non-null shows the rationale dialog in RationaleScreen; onPermissionResult sets it and both
     * dialog buttons clear it.
     */
    private val rationaleDialog = mutableStateOf<RationaleDialogData?>(null)
    /**
     * Lazy, so the intent is read on first use; a missing extra gives an empty list.
     */
    private val requestedPermissions: List<String> by lazy { readPermissionsExtra(this) }

    data class RationaleDialogData(
        val title: String,
        val description: String,
        val permissions: ImmutableList<String>,
        val key: String
    ) {
        /**
         * Copies the rationale's dontAskAgainPrefKey into key.
         */
        constructor(rationale: PermissionRationale.Rationale, permissions: ImmutableList<String>) : this(
            rationale.title, rationale.description, permissions, rationale.dontAskAgainPrefKey
        )
    }

    companion object {
        /**
         * Each createIntentFor or createUpgradeIntent call overwrites this field, so only the most
         * recently built request's callback is kept.
         */
        private var resultCallback: ((Map<String, Boolean>) -> Unit)? = null

        fun createIntent(context: Context, onResult: ((Map<String, Boolean>) -> Unit)?): Intent? {
            // Both permissions are requested in the upgrade path and in the rationale path.
            val permissions = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            val permissionGrated = mapOf(
                Manifest.permission.ACCESS_FINE_LOCATION to LocationHelper.hasFineLocationPermission(context),
                Manifest.permission.ACCESS_COARSE_LOCATION to LocationHelper.hasCoarseLocationPermission(context))
            var retVal: Intent? = null
            // Example: fine false and coarse true, with the never-check flag unset, builds an
            // upgrade intent. Both false builds a rationale intent. Fine true returns null after
            // calling back.
            when {
                permissionGrated[Manifest.permission.ACCESS_FINE_LOCATION] == true -> {
                    onResult?.invoke(permissionGrated) //precise location permission is already granted. So just send back results
                }
                permissionGrated[Manifest.permission.ACCESS_COARSE_LOCATION] == true -> { //only coarse location permission is granted
                    if (!AppPreferences.isNeverCheckFineLocationPermissionAgain) {
                        // ask for fine location permission
                        val permissionRequest = PermissionCallback(permissions, onResult, PermissionRationale.Skip)
                        retVal = createUpgradeIntent(permissionRequest, context)
                    } else {
                        // fine location is not to be asked for again, so just send back results
                        onResult?.invoke(permissionGrated)
                    }
                }
                else -> {
                    val title = context.getString(R.string.location_permission_title)
                    val description = context.getString(R.string.location_permission_desc)
                    // The literal becomes dontAskAgainPrefKey, which onCreate and
                    // onPermissionResult pass to AppPreferences.isPermissionRequesting.
                    val rationale = PermissionRationale.Rationale(
                        title, description, "PREF_KEY_NEVER_REQUEST_LOCATION_PERMISSION_AGAIN"
                    )
                    val permissionRequest = PermissionCallback(permissions, onResult, rationale)
                    retVal = createIntentFor(permissionRequest, context)
                }
            }
            // Null means any callback has already been invoked synchronously and no activity
            // should be started.
            return retVal
        }

        fun launch(context: Context, onResult: ((Map<String, Boolean>) -> Unit)?) {
            val intent = createIntent(context, onResult)
            // When createIntent returned null, nothing is launched.
            intent?.let { context.launchActivity(it) }
        }

        fun createIntentFor(permissions: PermissionCallback, context: Context): Intent {
            val intent = Intent(context, PermissionActivity::class.java).apply {
                putExtra("bundle_key_permissions", permissions.permissions.toTypedArray())
                putExtra("bundle_key_retry_strategy", permissions.retryStrategy)
            }
            resultCallback = permissions.onResult // Store callback separately
            return intent
        }

        private fun createUpgradeIntent(permissions: PermissionCallback, context: Context): Intent {
            val intent = Intent(context, PermissionActivity::class.java).apply {
                putExtra("bundle_key_permissions", permissions.permissions.toTypedArray())
                // The upgrade intent carries no retry strategy extra, so onCreate falls back to
                // Skip and a denial is delivered without a rationale.
                putExtra("bundle_key_upgrade_permission", true)
            }
            resultCallback = permissions.onResult // Store callback separately
            return intent
        }

        private fun readPermissionsExtra(activity: PermissionActivity): List<String> {
            val permissionsExtra = activity.intent.getStringArrayExtra("bundle_key_permissions")
            return (permissionsExtra?.toList() ?: emptyList()).toImmutableList()
        }

        /**
         * Example: fine denied and coarse granted, with a Rationale strategy. If retry is allowed,
         * the system says a rationale should be shown, and none was displayed yet, the dialog
         * opens for the fine permission only. Any other combination, including all granted,
         * delivers and finishes.
         */
        private fun onPermissionResult(retryStrategy: PermissionRationale, activity: PermissionActivity, resultsMap: Map<String, Boolean>) {
            val deniedPermissions = resultsMap
                .filter { (_, isGranted) -> !isGranted } //select denied permissions
                .keys.toImmutableList() //get the permission names of denied permissions

            if (!deniedPermissions.isEmpty()) {
                when (retryStrategy) {
                    is PermissionRationale.Skip -> {
                        activity.deliverResultAndFinish()
                    }

                    is PermissionRationale.Rationale -> {
                        if (activity.isRetryAllowed(retryStrategy.dontAskAgainPrefKey) && activity.shouldShowRationale(deniedPermissions) && !activity.rationaleAccepted.value) {
                            activity.rationaleDialog.value = RationaleDialogData(retryStrategy, deniedPermissions)
                        } else {
                            activity.deliverResultAndFinish()
                        }
                    }
                }
            } else {
                activity.deliverResultAndFinish()
            }
        }
    }

    private fun createPermissionLauncher(retryStrategy: PermissionRationale): ActivityResultLauncher<Array<String>> {
        // The retry strategy is captured here so the result handler uses the one read from this
        // intent.
        return registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resultsMap ->
            onPermissionResult(retryStrategy, this, resultsMap)
        }
    }

    private fun deliverResultAndFinish() { // Deliver the raw result to the client (call the deferred onResult callback )
        resultCallback?.let { callback ->
            val resultMap = requestedPermissions.associateWith { permission ->
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
            }
            callback(resultMap)
        }
        // The activity finishes even when no callback is stored.
        finish()
    }

    private fun isRetryAllowed(dontAskAgainPrefKey: String): Boolean {
        return AppPreferences.isPermissionRequesting(dontAskAgainPrefKey)
    }

    /**
     * True if the system suggests a rationale for at least one of the given permissions.
     */
    private fun shouldShowRationale(permissions: List<String>): Boolean {
        return permissions.any { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, as with upgrade intents, defaults to Skip.
        val retryStrategy =
            intent.getParcelableExtra<PermissionRationale>("bundle_key_retry_strategy") ?: PermissionRationale.Skip

        // Only a Rationale strategy has a key; Skip gives null, which disables the preference gate
        // below.
        val dontAskAgainPrefKey = when (retryStrategy) {
            is PermissionRationale.Rationale -> retryStrategy.dontAskAgainPrefKey
            else -> null
        }
        // Finishes at once when nothing was requested, or when a non-empty key exists and
        // isPermissionRequesting returns false for it.
        if (requestedPermissions.isEmpty() || !(dontAskAgainPrefKey.isNullOrEmpty() || isRetryAllowed(dontAskAgainPrefKey))) {
            deliverResultAndFinish() // Deliver result and exit
            return
        }

        // Use the stored retryStrategy in the lambda to preserve the correct value
        permissionLauncher = createPermissionLauncher(retryStrategy)

        val isUpgradePermissionRequest = intent.getBooleanExtra("bundle_key_upgrade_permission", false)
        if (isUpgradePermissionRequest) {
            // In the upgrade flow the request waits for the user to choose on
            // LocationUpgradeScreen.
            setContent {
                LocationUpgradeScreen(
                    onTurnOnPrecise = {
                        permissionLauncher.launch(requestedPermissions.toTypedArray())
                    }, onCancel = {
                        deliverResultAndFinish()
                    })
            }
        } else {
            // The request starts immediately. RationaleScreen shows a dialog only after
            // onPermissionResult sets rationaleDialog.
            permissionLauncher.launch(requestedPermissions.toTypedArray())
            setContent {
                RationaleScreen(
                    state = rationaleDialog,
                    onDisplayed = {
                        rationaleAccepted.value = true
                    },
                    onOkToAsk = {
                        rationaleDialog.value = null
                        permissionLauncher.launch(requestedPermissions.toTypedArray())
                    },
                    onDontAskAgain = {
                        rationaleDialog.value = null
                        if (dontAskAgainPrefKey != null) AppPreferences.resetPermissionRequest(
                            dontAskAgainPrefKey
                        )
                        deliverResultAndFinish()
                    })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the static callback keeps it from outliving this activity, except when the
        // activity is only being recreated for a configuration change.
        if (!isChangingConfigurations) resultCallback = null
    }
}

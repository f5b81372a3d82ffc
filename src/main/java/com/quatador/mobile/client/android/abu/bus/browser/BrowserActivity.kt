/*
 * Hosts a BrowserFragment in a screen whose title, banner-ad flag, menu handler, extra headers and
 * title behavior all come from the launching Intent. Callers use one of the companion openers,
 * which pack these values into extras under private keys. The activity reads them back lazily. In
 * onCreate it builds the fragment with the URL, the headers and a navigation listener, and that
 * listener decides for each link whether the web view loads it, another screen or custom tab takes
 * it, or sign-in starts. Menu creation, item selection and resume are forwarded to the optional
 * menu handler chosen by launch type.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import ads.AdConfig
import app.base.BaseActivity
import app.config.RemoteConfig
import app.menu.BusInfoMenuHandler
import app.menu.MenuHandler
import app.menu.RewardCenterMenuHandler
import app.menu.TreeCertMenuHandler
import app.resolver.UrlResolver.AccountPage
import app.resolver.UrlLauncher
import app.resolver.UrlResolver.LoginPage
import app.resolver.UrlResolver.AppLink
import app.resolver.UrlResolver.Unresolved
import navigation.EventType
import app.resolver.UrlResolver.WebPage
import app.resolver.UrlResolver
import app.util3.openCustomTab
import app.util3.setActionBarTitle
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import java.lang.ref.WeakReference

class BrowserActivity : BaseActivity() {
    companion object {
        /**
         * Every public opener funnels through here; a null headers map is stored as a null extra,
         * so additionalHeaders later reads back as null.
         */
        private fun launch(
            activity: Activity,
            title: String,
            url: String,
            adBanner: Boolean,
            launchType: Int,
            headers: HashMap<String, String>?,
            useWebviewTitle: Boolean
        ) {
            val intent = Intent(activity, BrowserActivity::class.java)
            intent.putExtra(BUNDLE_TITLE, title)
            intent.putExtra(BUNDLE_KEY_URL, url)
            intent.putExtra(BUNDLE_AD_BANNER, adBanner)
            intent.putExtra(BUNDLE_LAUNCH_TYPE, launchType)
            intent.putExtra(BUNDLE_ADDITIONAL_HEADERS, headers)
            intent.putExtra(BUNDLE_USE_WEBVIEW_TITLE, useWebviewTitle)
            activity.startActivity(intent)
        }

        /**
         * Banner ads get the partners title, a banner and the tree-cert menu handler, and never
         * use the page's own title.
         */
        fun openBannerAd(activity: Activity, url: String) =
            launch(
                activity,
                activity.getString(R.string.partners),
                url,
                true,
                LAUNCH_TYPE_TREE_CERT,
                null,
                false
            )

        /**
         * Plain launches show no banner and use the reward-center menu handler.
         */
        fun openPlain(activity: Activity, url: String) =
            launch(
                activity,
                activity.getString(R.string.drawer_menu_terms_and_privacy_policy),
                url,
                false,
                LAUNCH_TYPE_PLAIN,
                null,
                false
            )

        fun openSecondaryBanner(activity: Activity, url: String) =
            launch(
                activity,
                activity.getString(R.string.PopUpPartnersTitle),
                url,
                true,
                LAUNCH_TYPE_POP_UP_PARTNERS,
                null,
                false
            )

        /**
         * Only this opener exposes headers and the web-view-title option. It always uses
         * LAUNCH_TYPE_NONE, so no menu handler is chosen; with defaults, openCustomTitle(activity,
         * url = u) shows an empty title and a banner.
         */
        fun openCustomTitle(
            activity: Activity,
            customTitle: String = "",
            url: String,
            adBanner: Boolean = true,
            headers: HashMap<String, String>? = null,
            useWebviewTitle: Boolean = false
        ) =
            launch(activity, customTitle, url, adBanner, LAUNCH_TYPE_NONE, headers, useWebviewTitle)

        private const val BUNDLE_AD_BANNER = "bundle_ad_banner"
        private const val BUNDLE_TITLE = "bundle_title"
        private const val BUNDLE_KEY_URL = "bundle_key_url"
        private const val BUNDLE_LAUNCH_TYPE = "BUNDLE_LAUNCH_TYPE"
        private const val BUNDLE_ADDITIONAL_HEADERS = "bundle_additional_headers"
        private const val BUNDLE_USE_WEBVIEW_TITLE = "bundle_use_webview_title"
        /**
         * Launch types select the menu handler in launcher; NONE is also the fallback when the
         * extra is absent.
         */
        private const val LAUNCH_TYPE_NONE = 1
        private const val LAUNCH_TYPE_TREE_CERT = 2
        private const val LAUNCH_TYPE_PLAIN = 3
        private const val LAUNCH_TYPE_POP_UP_PARTNERS = 4
    }

    override fun createBannerConfig(): AdConfig? {
        // The super configuration is used only when the opener asked for a banner; otherwise no
        // banner config is returned.
        return if (isAdBanner) super.createBannerConfig() else null
    }

    /**
     * A missing string extra becomes an empty string rather than null.
     */
    private val url: String by lazy { intent.getStringExtra(BUNDLE_KEY_URL) ?: "" }
    private val title: String by lazy { intent.getStringExtra(BUNDLE_TITLE) ?: "" }
    private val isAdBanner: Boolean by lazy { intent.getBooleanExtra(BUNDLE_AD_BANNER, false) }
    /**
     * An unknown or missing launch type yields null, which turns every launcher?.call below into a
     * no-op; the tree-cert handler holds this activity only through a weak reference.
     */
    private val launcher: MenuHandler? by lazy {
        when (intent.getIntExtra(BUNDLE_LAUNCH_TYPE, LAUNCH_TYPE_NONE)) {
            LAUNCH_TYPE_TREE_CERT -> TreeCertMenuHandler(WeakReference(this))
            LAUNCH_TYPE_PLAIN -> RewardCenterMenuHandler()
            LAUNCH_TYPE_POP_UP_PARTNERS -> BusInfoMenuHandler()
            else -> null
        }
    }
    private val additionalHeaders: HashMap<String, String>? by lazy { intent.getSerializableExtra(BUNDLE_ADDITIONAL_HEADERS) as? HashMap<String, String> }
    private val isUseWebviewTitle: Boolean by lazy { intent.getBooleanExtra(BUNDLE_USE_WEBVIEW_TITLE, false) }

    private lateinit var webFragment: BrowserFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without extras none of the lazy values mean anything, so the activity closes before any
        // layout is inflated.
        if (intent == null || intent.extras == null) {
            finish()
            return
        }

        setContentView(R.layout.browser_activity)
        setActionBarTitle(title)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.home_as_up_indicator)

        supportActionBar?.setDisplayOptions(12)

        // The fragment is created and assigned only when the content frame exists; replace keeps a
        // single fragment tagged "webview_fragment" in that frame.
        findViewById<FrameLayout>(R.id.content_frame)?.let {
            webFragment = BrowserFragment.newInstance(url, additionalHeaders, callback)
            supportFragmentManager.beginTransaction()
                .replace(it.id, webFragment, "webview_fragment")
                .commit()
        }
    }

    override fun onBackPressed() {
        // The fragment handles back first; a false return falls through to normal activity back
        // handling.
        if (!webFragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        launcher?.onCreateMenu(menu, menuInflater)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A true result from the handler consumes the item. A null handler or a false result lets
        // the home button finish the activity and sends any other item to the superclass.
        if (launcher?.onMenuItemSelected(item) != true) {
            if (item.itemId == android.R.id.home) {
                finish()
                return true
            }
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        launcher?.onResume()
    }

    /**
     * Handed to BrowserFragment at creation; its members are called back during web view
     * navigation.
     */
    private val callback = object : BusWebViewClient.NavigationListener {
        override fun onTitleReceived(title: String) {
            // A page title replaces the action bar title only when the opener requested it.
            if (isUseWebviewTitle) {
                setActionBarTitle(title)
            }
        }

        // Default lets the web view load the URL itself. Redirect means the link went to another
        // screen or a custom tab. Override means sign-in started instead.
        override fun resolveUrl(url: String): EventType {
            val resolveResult = UrlResolver.resolve(url)

            return when (resolveResult) {
                is AccountPage -> {
                    // Any failure while launching the account page falls back to a custom tab with
                    // the original URL.
                    try {
                        UrlLauncher.launch(resolveResult, this@BrowserActivity)
                    } catch (e: Throwable) {
                        openCustomTab(Uri.parse(url))
                    }
                    EventType.Redirect
                }
                is AppLink -> {
                    // Only a missing target activity falls back, and it opens the link's
                    // fallbackUrl rather than the original URL.
                    try {
                        UrlLauncher.launch(resolveResult.target, this@BrowserActivity)
                    } catch (e: ActivityNotFoundException) {
                        openCustomTab(Uri.parse(resolveResult.fallbackUrl))
                    }
                    EventType.Redirect
                }
                is LoginPage -> {
                    val accountManager = AccountManager2.getInstance(this@BrowserActivity)
                    // A login page loads in place only when an account exists and remote config
                    // lists that page as an exception; otherwise sign-in starts and the page is
                    // not loaded here.
                    val canOpenDirectly = accountManager.getAccount(this@BrowserActivity) != null
                            && RemoteConfig.isLoginExceptionPage(resolveResult.url)
                    if (canOpenDirectly) {
                        EventType.Default
                    } else {
                        accountManager.signIn(this@BrowserActivity)
                        EventType.Override
                    }
                }
                is WebPage -> {
                    // A page stays in the web view only when it is both marked for in-app opening
                    // and allowlisted. For example, openInApp true but not allowlisted still goes
                    // to a custom tab.
                    if (resolveResult.openInApp && RemoteConfig.isAllowlisted(resolveResult.url)) {
                        EventType.Default
                    } else {
                        openCustomTab(Uri.parse(resolveResult.url))
                        EventType.Redirect
                    }
                }
                Unresolved -> EventType.Default
            }
        }

        // True only when no menu handler was chosen; among the openers here, that is the
        // openCustomTitle path.
        override val isActive: Boolean get() {
            return launcher == null
        }
    }
}

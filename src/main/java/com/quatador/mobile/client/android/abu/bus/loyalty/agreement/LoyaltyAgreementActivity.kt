/*
 * Shows an agreement page in a web view and finishes once a navigation targets memberUrl. Callers
 * open it either directly through start, which sets isAtos to false, or through
 * AtosResultLauncher, whose contract builds the same intent with isAtos set to true and turns the
 * result code into a Boolean. In Atos mode, leaving by back or by the up button goes through a
 * confirmation dialog. That dialog's fragment result, keyed "dialog_action_leave", cancels and
 * finishes the activity. Reaching memberUrl sets RESULT_OK, which the launcher reports by calling
 * its optional callback.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.agreement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import ads.AdConfig
import app.base.BaseActivity
import app.bus.dialog.ChoiceDialog
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import kotlinx.coroutines.launch
import app.util3.setActionBarTitle
import app.util3.setFragmentResultListenerWithFallback
import app.util3.showDialogFragment
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.transit.bus.ui.view.BusWebView
import io.embrace.android.embracesdk.WebViewClientSwazzledHooks
import java.lang.ref.WeakReference

class LoyaltyAgreementActivity : BaseActivity() {

    companion object {
        private const val BUNDLE_KEY_ATOS_URL = "bundle_key_atos_url"
        private const val BUNDLE_KEY_IS_ATOS = "bundle_key_is_atos"

        fun start(activity: Activity, url: String) {
            activity.startActivity(buildIntent(activity, url, isAtos = false))
        }

        /**
         * Shared by start and AtosResultContract, so both modes write the same two extras that
         * onCreate reads back. A null atosUrl is stored as it is and later yields an empty target
         * address.
         */
        private fun buildIntent(
            context: Context,
            atosUrl: String?,
            isAtos: Boolean,
        ): Intent {
            return Intent(context, LoyaltyAgreementActivity::class.java).apply {
                putExtra(BUNDLE_KEY_ATOS_URL, atosUrl)
                putExtra(BUNDLE_KEY_IS_ATOS, isAtos)
            }
        }

        /**
         * Runs when the leave dialog posts its fragment result. Finishing with RESULT_CANCELED
         * makes AtosResultContract.parseResult return false, so no launcher callback fires.
         */
        private fun onLeaveResult(activity: LoyaltyAgreementActivity, result: Bundle) {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    private lateinit var webView: BusWebView
    /**
     * Read from the intent in onCreate. It decides whether back and up are intercepted by the
     * leave dialog.
     */
    private var isAtos = false

    override fun createBannerConfig(): AdConfig? = null

    /**
     * Marks the flow as done. It is sent as the .done query value and compared as an exact string
     * against every navigation in shouldOverrideUrlLoading.
     */
    @Suppress("ktlint:standard:property-naming")
    private val memberUrl = "https://tw.yahoo.com/member"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.abu_bus_fragment_agreement)

        isAtos = intent.getBooleanExtra(BUNDLE_KEY_IS_ATOS, false)
        setActionBarTitle(if (isAtos) getString(ResourceIds2.loyalty_atos_title) else "")

        val atosUrl = intent.getStringExtra(BUNDLE_KEY_ATOS_URL)
        // For an extra A, the loaded address is A followed by ?.src=bus-tw&.done= and memberUrl. A
        // missing extra leaves an empty string, which is still passed to loadUrl.
        val targetUrl =
            if (atosUrl != null) {
                "$atosUrl?.src=bus-tw&.done=$memberUrl"
            } else {
                ""
            }

        webView = findViewById<BusWebView>(ViewIds.abu_bus_agreement_webview)
        val mangoLoaderView = findViewById<BusMangoLoader>(ViewIds.abu_bus_webview_loader)

        supportActionBar?.setHomeAsUpIndicator(ResourceIds.ic_arrow_back_black_24dp)
        // The loader is made visible before loading starts, and the same view is handed to
        // LoadingWebChromeClient below.
        mangoLoaderView.visibility = View.VISIBLE
        webView.webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(
                    view: WebView,
                    url: String?,
                    facIcon: Bitmap?,
                ) {
                    WebViewClientSwazzledHooks._preOnPageStarted(view, url, facIcon)
                    super.onPageStarted(view, url, facIcon)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    // Only the exact memberUrl string counts, so a trailing slash or an extra
                    // query makes the comparison fail and the page loads normally. On a match the
                    // result is set before finish, and true stops the WebView from loading the
                    // page. Any other URL returns false and loads in place.
                    val url = request?.url?.toString()
                    if (memberUrl == url) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        return false
                    }
                    return true
                }
            }

        webView.webChromeClient = LoadingWebChromeClient(mangoLoaderView)
        webView.isVerticalScrollBarEnabled = true

        // loadUrl runs only after trackingWebView returns, inside the activity's lifecycle scope,
        // so the coroutine is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            webView.trackingWebView()
            webView.loadUrl(targetUrl)
        }

        // 註冊 Fragment Result 監聽 (處理返回鍵彈窗結果)
        supportFragmentManager.setFragmentResultListenerWithFallback(
            "dialog_action_leave",
            this,
            null,
        ) { result ->
            // 使用者點了「離開」，直接結束頁面
            onLeaveResult(this, result)
        }
    }

    /**
     * Web history is unwound first. Only when the WebView cannot go back does Atos mode ask for
     * confirmation, while plain mode closes with the default back handling.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            if (isAtos) {
                showLeaveDialog()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up button in Atos mode is intercepted. Other items, and up in plain mode, go to
        // the base class.
        return if (isAtos && item.itemId == android.R.id.home) {
            showLeaveDialog()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun showLeaveDialog() {
        // The dialog key matches the fragment result listener registered in onCreate.
        // setCancelable(false) keeps the choice from being skipped by dismissing the dialog.
        val dialog =
            ChoiceDialog.Builder(
                "dialog_action_leave",
            )
                .setTitleText(getString(ResourceIds2.dialog_leave_title))
                .setDescriptionText(getString(ResourceIds2.dialog_leave_message))
                .setPositiveText(getString(ResourceIds2.btn_text_leave))
                .setNegativeText(getString(ResourceIds2.btn_text_stay))
                .setCancelable(false)
                .build()

        showDialogFragment(dialog, "agreement_dialog")
    }

    /**
     * Maps an Atos URL to this activity's intent and reports success only for RESULT_OK, which the
     * shown code sets only when memberUrl is reached. Leaving through the dialog or the default
     * back handling gives false.
     */
    private class AtosResultContract : ActivityResultContract<String, Boolean>() {
        override fun createIntent(
            context: Context,
            payload: String,
        ): Intent {
            return buildIntent(context, payload, true)
        }

        override fun parseResult(
            resultCode: Int,
            intent: Intent?,
        ): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }

    /**
     * Holds the activity weakly and registers itself as a lifecycle observer, so
     * registerForActivityResult runs in the activity's onCreate; the result API requires
     * registration before the activity is started. It must therefore be constructed before that
     * point. launch must not be called before onCreate has run, because launcher is lateinit.
     */
    class AtosResultLauncher(activity: ComponentActivity, private val onResult: (() -> Unit)? = null) :
        DefaultLifecycleObserver {
        private val activityRef = WeakReference(activity)

        init {
            activity.lifecycle.addObserver(this)
        }

        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            // If the activity has already been collected, no launcher is registered, and a later
            // launch would fail on the uninitialized lateinit.
            val activity = activityRef.get() ?: return
            launcher =
                activity.registerForActivityResult(AtosResultContract()) { result ->
                    notifyResult(this, result)
                }
        }

        fun launch(atosUrl: String) {
            launcher.launch(atosUrl)
        }

        private lateinit var launcher: ActivityResultLauncher<String>

        private companion object {
            private fun notifyResult(
                launcher: AtosResultLauncher,
                result: Boolean,
            ) {
                // Only a true result calls the callback. A false result or a null callback does
                // nothing.
                if (result) {
                    val onResult = launcher.onResult ?: return
                    onResult()
                }
            }
        }
    }
}

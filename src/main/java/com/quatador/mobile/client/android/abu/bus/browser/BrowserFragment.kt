/*
 * Shows a BusWebView inside a pull-to-refresh layout and loads one URL with optional headers.
 * newInstance stores the URL, headers and navigation listener, onCreateView builds the views, and
 * onViewCreated installs the page and title clients, subscribes to account events and starts the
 * first load. The listener decides for each URL whether the page loads, is intercepted or the
 * activity finishes, and it receives page titles. Pulling to refresh shows the spinner until
 * onPageFinished clears it, and login or logout events reload the page.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.bus.input.CustomSwipeRefreshLayout
import navigation.EventType
import util.launchCoroutine
import app.util3.loadUrlWithHeaders
import app.util3.skipInitialValue
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.transit.bus.ui.view.BusWebView

internal class BrowserFragment : Fragment() {

  companion object {
    fun newInstance(url: String, headers: HashMap<String, String>?, listener: BusWebViewClient.NavigationListener?): BrowserFragment = BrowserFragment().also {
      it.url = url
      it.headers = headers
      it.listener = listener
    }
  }

  private var headers: HashMap<String, String>? = null
  private var url: String = ""
  private var listener: BusWebViewClient.NavigationListener? = null

  private lateinit var webView: BusWebView
  private lateinit var swipeContainer: CustomSwipeRefreshLayout

  @SuppressLint("SetJavaScriptEnabled")
  private fun initAndLoadUrl() {
    webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    webView.settings.javaScriptEnabled = true

    // Before loading, an active listener resolves the start URL. If it answers Redirect and an
    // activity is attached, the activity finishes and nothing is loaded. With no activity
    // attached, loading goes ahead.
    listener?.takeIf { it.isActive }?.resolveUrl(url)?.let {
      if (it == EventType.Redirect) {
        activity?.let { activity ->
          activity.finish()
          return
        }
      }
    }

    // The load is launched in the view's lifecycle scope, and trackingWebView runs before the URL
    // is requested.
    viewLifecycleOwner.lifecycleScope.launchCoroutine {
      webView.trackingWebView()
      webView.loadUrlWithHeaders(url, headers)
    }
  }

  private fun onLogin() {
    viewLifecycleOwner.lifecycleScope.launchCoroutine {
      webView.trackingWebView()
      webView.reload()
    }
  }

  private fun onLogout() {
    viewLifecycleOwner.lifecycleScope.launchCoroutine {
      webView.trackingWebView()
      webView.reload()
    }
  }

  /**
   * The spinner is turned on here and only turned off by onPageFinished in the client set up in
   * onViewCreated.
   */
  private fun reloadPage() {
    setRefreshing(true)
    webView.reload()
  }

  private fun handleAccountState(event: AccountManager2.AccountEvent) {
    // Any event other than Logout counts as a login, and both cases reload the current page.
    when (event) {
      is AccountManager2.AccountEvent.Logout -> onLogout()
      else -> onLogin()
    }
  }

  /**
   * Returns true when the WebView history handled the back press, and false so the caller can
   * handle it.
   */
  fun onBackPressed(): Boolean = when {
    webView.canGoBack() -> {
      webView.goBack()
      true
    }
    else -> false
  }

  fun setRefreshing(refreshing: Boolean) {
    swipeContainer.isRefreshing = refreshing
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val fragmentActivity = requireActivity()
    // webView and swipeContainer are lateinit and set only here, so onBackPressed and
    // setRefreshing fail if called before onCreateView.
    webView = BusWebView(fragmentActivity)

    val swipeLayout = CustomSwipeRefreshLayout(fragmentActivity)
    swipeLayout.addView(webView)
    swipeLayout.setOnRefreshListener { reloadPage() }
    swipeContainer = swipeLayout
    return swipeLayout
  }

  override fun onDestroyView() {
    super.onDestroyView()
    webView.destroy()
  }

  override fun onPause() {
    super.onPause()
    webView.onPause()
  }

  override fun onResume() {
    super.onResume()
    webView.onResume()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    webView.webViewClient = object : BusWebViewClient(object: BusWebViewClient.WebViewClientEventListener {
      override fun onFinishRequested() {
        activity?.let {
          if (!it.isFinishing) {
            it.finish()
          }
        }
      }
    }) {

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        setRefreshing(false)
      }

      // Without a listener, the base client's handling applies. Otherwise both Override and
      // Redirect stop the WebView from loading the URL, and any other result lets it load. Unlike
      // the first load, Redirect does not finish the activity here.
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL is resolved as an empty string.
        val url = request?.url?.toString() ?: ""
        val eventFromListener = listener
                ?: return super.shouldOverrideUrlLoading(view, request)

        return when(eventFromListener.resolveUrl(url)) {
          EventType.Override -> true
          EventType.Redirect -> true
          else -> false
        }
      }
    }

    webView.webChromeClient = object : WebChromeClient() {
      override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        title?.run {
          // Empty titles are not passed to the listener.
          if (this.isNotEmpty()) {
            listener?.onTitleReceived(this)
          }
        }
      }
    }

    activity?.let {
      // Observed with the view lifecycle owner, so the subscription is tied to the fragment's
      // view.
      AccountManager2.getInstance(it).getLoginEvents().skipInitialValue().observe(viewLifecycleOwner) {
        handleAccountState(it)
      }
    }

    // Runs last so the first page load already goes through the clients set above.
    initAndLoadUrl()
  }
}

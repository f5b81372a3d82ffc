/*
 * Hosts a WebView that runs account web flows and prepares the account cookies before each page
 * loads. onCreate restores or reads its state, checks the network, builds the views and calls
 * loadSignInPage. That method either syncs cookies on the calling thread, or closes the static
 * cookieLock and refreshes the session on a background thread; refreshAccountAndLoad reopens the
 * lock, and loadUrl waits on it before posting the load to the UI thread. WebClient catches links
 * to the identity-provider host and the sign-in callback and turns them into actions. It sends
 * certain resource requests to the FIDO and device-capability handlers.
 */
package com.quatador.mobile.platform.phoenix.core;

import analytics.Analytics2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.InflateException;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.embrace.android.embracesdk.WebViewClientSwazzledHooks;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import acookie.CookieData;
import acookie.CookieProvider;
import app.util2.Utils;
import cookies.ConfigDatabaseFactory;

public abstract class BaseWebViewActivity extends BaseActivity {
    /**
     * Bundle keys for the flow state that onSaveInstanceState writes and onCreate reads back. The
     * user name uses its own literal key instead.
     */
    private static final String SAVED_RETRY_COUNT = "com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedRetryCount";
    private static final String SAVED_IS_PARTNER_AUTH_FLOW = "com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsPartnerAuthFlow";
    private static final String SAVED_CHANGE_PASSWORD_REDIRECT = "com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedChangePasswordRedirect";
    private static final String SAVED_IS_CHANGE_PASSWORD_FLOW = "com.quatador.mobile.platform.phoenix.core.BaseWebViewActivity.SavedIsChangePasswordFlow";
    // Closed while account cookies are being refreshed; page loads wait on it.
    static ConditionVariable cookieLock = new ConditionVariable(true);
    WebView webView;
    ProgressBar progressBar;
    /**
     * Created on the first security-key request in interceptRequest and reused after that. It is
     * not saved in the Bundle, so a recreated activity starts with it null.
     */
    FidoRequestRouter fidoHandler;
    WebResourceInterceptor deviceCapabilityHandler;
    /**
     * Stays null until getCookieManager first runs.
     */
    CookieManager cookieManager = null;
    WebClient webViewClient;
    String userName;
    /**
     * Sent back with the result in handleFinishRedirect. onPageFinished resets it to false
     * whenever the WebView has no back history.
     */
    boolean federatedIdp = false;
    /**
     * Built for the refresh_oath_tokens action, or on demand in handleFinishRedirect when a
     * callback arrives without one.
     */
    AuthHelper authHandler;
    /**
     * Page to reopen after the change-password OAuth exchange succeeds. A fresh start sets it to
     * an empty string, and the refresh_oath_tokens action later sets it from openUrl or the start
     * URL.
     */
    String changePasswordRedirect;

    /**
     * Counts cookie refresh attempts made by handleRefreshCookies. It is saved across recreation,
     * so a rebuilt activity does not get a new attempt. Once it reaches 1, any further refresh
     * request shows the load error.
     */
    int retryCount;
    boolean isPartnerAuthFlow = false;
    /**
     * When true, a sign-in callback runs the OAuth token exchange instead of returning the
     * redirect as the activity result.
     */
    boolean isChangePasswordFlow = false;

    /**
     * Static entry point for callbacks that may run on any thread. dispatchErrorCode moves the
     * dialog work onto the UI thread.
     */
    static void reportError(BaseWebViewActivity activity, int errorCode) {
        activity.dispatchErrorCode(errorCode);
    }

    /**
     * Reads the top-level domain from app metadata or a resource, and throws if it is blank. The
     * result is an https URL whose host is that domain with the mobileexchange label in front.
     * isIdpUrl matches page URLs against it as a prefix.
     */
    static String getIdpUrl(Context context) {
        String tld = PhoenixUtils.AppMetadata.getMetaDataOrResource(
                context,
                "phoenix_oath_idp_top_level_domain",
                PhoenixUtils.AppMetadata.domainResId);
        if (Utils.isNullOrBlankOrNullText(tld)) {
            throw new IllegalArgumentException("oath_idp_top_level_domain is missing");
        }
        return String.format("https://mobileexchange.%s", tld);
    }

    /**
     * Appends the dismiss path segment. handleAppUrl strips the leading slash to get the action
     * "dismiss", which handleUnknownAction turns into finish.
     */
    static String getDismissUrl(Context context) {
        return Uri.parse(getIdpUrl(context))
                .buildUpon()
                .appendPath("dismiss")
                .toString();
    }

    /**
     * A subclass may pick another layout. initViews then looks up the WebView and progress bar by
     * fixed ids, so any layout must contain both.
     */
    protected void setDefaultContentView() {
        setContentLayout(LayoutAndViewIds.layoutIdY);
    }

    protected void setContentLayout(int layoutId) {
        setContentView(layoutId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored Bundle wins over the launching intent, so rotation keeps the retry count and
        // the flow flags.
        if (savedInstanceState != null) {
            this.userName = savedInstanceState.getString("saved_user_name");
            this.retryCount = savedInstanceState.getInt(SAVED_RETRY_COUNT, 0);
            this.isPartnerAuthFlow = savedInstanceState.getBoolean(SAVED_IS_PARTNER_AUTH_FLOW);
            this.changePasswordRedirect = savedInstanceState.getString(SAVED_CHANGE_PASSWORD_REDIRECT);
            this.isChangePasswordFlow = savedInstanceState.getBoolean(SAVED_IS_CHANGE_PASSWORD_FLOW, false);
        } else {
            this.userName = getIntent().getStringExtra("userName");
            // Partner auth is chosen only by the exact intent action, and only when the activity
            // is created fresh.
            this.isPartnerAuthFlow = "phoenix_partner_auth".equals(getIntent().getAction());
            this.retryCount = 0;
            // Empty string rather than null, so the onSaveInstanceState and restore cycle always
            // carries a value.
            this.changePasswordRedirect = "";
        }

        // With no network, the views are never built and no load starts, so webView stays null.
        // The dialog gets a null action, so outside airplane mode it is the single-button version.
        // The page error is logged with error_code 1.
        if (!AccountHttpClient.isNetworkConnected(getApplicationContext())) {
            showNoConnectionDialog(null);
            Map<String, Object> params = buildTrackingParams(getStartUrl());
            params.put("error_code", 1);
            params.put("p_e_msg", "No Network");
            Telemetry.getInstance().logEvent("phnx_" + getFlowName() + "_page_error", params);
        } else {
            initViews();
            loadSignInPage(getStartUrl());
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only these two request codes go to the FIDO handler. Every result still reaches super
        // afterwards.
        if (requestCode == 3438 || requestCode == 3437) {
            if (this.fidoHandler != null) {
                this.fidoHandler.onActivityResult(requestCode, resultCode, data, this);
            } else {
                Telemetry.getInstance().logMessage("xhr_request_handler_is_null", "Fido handler is null");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Literal key that must match the getString call in onCreate.
        outState.putString("saved_user_name", userName);
        outState.putInt(SAVED_RETRY_COUNT, retryCount);
        outState.putBoolean(SAVED_IS_PARTNER_AUTH_FLOW, isPartnerAuthFlow);
        outState.putString(SAVED_CHANGE_PASSWORD_REDIRECT, changePasswordRedirect);
        outState.putBoolean(SAVED_IS_CHANGE_PASSWORD_FLOW, isChangePasswordFlow);
        super.onSaveInstanceState(outState);
    }

    /**
     * WebClient calls this for every resource the page requests. Matching is by prefix against
     * URLs built from the fixed paths, so query strings still match. A null return lets the
     * WebView fetch the resource normally. Each handler is created on its first matching request
     * and reused for the rest of the activity.
     */
    protected WebResourceResponse interceptRequest(String url) {
        WebResourceResponse interceptedResponse = null;
        if (url.startsWith(WebResponseHelper.buildUrl(BaseWebViewActivity.this, "/phoenix/v1/getSecurityKey")) ||
                url.startsWith(WebResponseHelper.buildUrl(BaseWebViewActivity.this, "/phoenix/v1/createSecurityKey"))) {
            if (this.fidoHandler == null) {
                this.fidoHandler = new FidoRequestRouter();
            }
            interceptedResponse = fidoHandler.interceptRequest(this, url);
        }
        else if (url.startsWith(WebResponseHelper.buildUrl(BaseWebViewActivity.this, "/phoenix/v1/getDeviceCapability"))) {
            if (this.deviceCapabilityHandler == null) {
                this.deviceCapabilityHandler = new WebResourceInterceptor();
            }
            interceptedResponse = this.deviceCapabilityHandler.interceptRequest(this, url);
        }

        return interceptedResponse;
    }

    private void loadUrlInWebView(final String url) {
        // webView is null when onCreate skipped initViews for lack of network. The WebView is
        // shown and the progress bar hidden before the load starts, which undoes the hiding done
        // for the change-password flow.
        if (this.webView != null) {
            this.webView.setVisibility(View.VISIBLE);
            UiUtils.ProgressBarUtils.hideProgressBar(this.progressBar);
            this.webView.loadUrl(url, getExtraHeaders());
        }
    }

    /**
     * Runs at the end of initViews. It installs the single cached WebClient, so all navigation and
     * resource callbacks go through the overrides below.
     */
    void configureWebView() {
        this.webView.setWebViewClient(getWebViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    /**
     * Called on the background thread from loadSignInPage, which has already closed cookieLock.
     * Every branch here reopens it, on success, on error and in the no-exchange path, so waiting
     * loads cannot hang. An exchange happens when there are no identity cookies, or, unless the
     * action is phoenix_sign_in, when their remaining life is under the threshold. For example, an
     * expiry 1000 s away with a 3600 s threshold gives 1000 < 3600, so an exchange runs.
     */
    void refreshAccountAndLoad(final AccountSession session, final String url) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance(this);
        int refreshIdentityCookieThresholdInSecond = remoteConfig.getIdentityRefreshThresholdSeconds();
        if (session.getIdentityCookies() == null || session.getIdentityCookies().isEmpty() ||
                (!"phoenix_sign_in".equals(getIntent().getAction()) &&
                session.getIdentityExpiryTime() - System.currentTimeMillis() / 1000 < refreshIdentityCookieThresholdInSecond)) {
            session.exchangeCredentials(this, new SuccessCallback() {
                @Override
                public void onSuccess() {
                    // Cookies are written before the lock opens, so a navigation waiting in
                    // loadUrl or shouldOverrideUrlLoading sees the new cookies. The tcrumb query
                    // value is replaced with the session's current one.
                    setAccountCookies(session);
                    cookieLock.open();
                    Uri uri = Uri.parse(url);
                    uri = PhoenixUtils.UriUtils.replaceQueryParameter(uri, "tcrumb", session.getTcrumb()).build();
                    final String finalUrl = uri.toString();
                    loadUrl(finalUrl);
                }
                @Override
                public void onError(final int errorCode) {
                    // Opens the lock even on failure so other waiters are released. No page loads,
                    // and the error goes to a dialog.
                    cookieLock.open();
                    reportError(BaseWebViewActivity.this, errorCode);
                }
            });
        } else {
            setAccountCookies(session);
            cookieLock.open();
            loadUrl(url);
        }
    }

    /**
     * Secure cookies are set against an https origin built from the cookie domain, and the others
     * against the bare domain. The value is the HttpCookie string form.
     */
    void setAccountCookies(AccountSession session) {
        for (HttpCookie cookie: session.getIdentityCookies()) {
            if (cookie.getSecure()) {
                String cookieDomain = "https://" + cookie.getDomain();
                getCookieManager().setCookie(cookieDomain, cookie.toString());
            } else {
                getCookieManager().setCookie(cookie.getDomain(), cookie.toString());
            }
        }
    }

    /**
     * removeAllCookies reports back on the looper of the thread that calls it. For that reason the
     * call is posted to a fresh HandlerThread, and the caller blocks on the condition until that
     * callback opens it. The condition is closed again after use. quitSafely lets pending messages
     * run before the thread stops.
     */
    void clearCookiesBlocking() {
        final ConditionVariable opened = createCondition();
        HandlerThread handlerThread = createHandlerThread();
        handlerThread.start();
        Handler handler = createHandler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                clearCookies(opened);
            }
        });
        opened.block();
        opened.close();

        handlerThread.quitSafely();
    }

    protected void startCookieFetch() {
        // Fire-and-forget: nothing waits for it, so the analytics session cookie may arrive after
        // the page load has begun.
        createCookieTask().execute();
    }

    void syncCookiesForUrl(String url) {
        // Invalid URLs are skipped without touching the cookie manager.
        if (!URLUtil.isValidUrl(url)) {
            return;
        }

        CookieProvider cookieSyncer = acookie.CookieProvider.getOrCreate(getApplicationContext());
        CookieData cookieData = cookieSyncer.getCookieForUrl(url);
        // Copies the provider's A1 and A3 values, and A1s only when present, into the cookie store
        // for this URL.
        if (cookieData != null) {
            getCookieManager().setCookie(url, cookieData.getA1());
            if (cookieData.getA1s() !=  null) {
                getCookieManager().setCookie(url, cookieData.getA1s());
            }
            getCookieManager().setCookie(url, cookieData.getA3());
        }
    }

    /**
     * Used only in the no-session branch of loadSignInPage. The stored session cookie is written
     * as name=value under its own domain, and only if it has not expired. The auth manager's
     * cookie string is set under the fixed login origin when it is non-empty.
     */
    void syncAccountCookies() {
        app.telemetry2.CookieData sessionCookieData = ConfigDatabaseFactory.getInstance(this).getCookieData();
        if (sessionCookieData != null) {
            HttpCookie httpCookie = sessionCookieData.cookie;
            if (httpCookie != null && !httpCookie.hasExpired()) {
                String accountCookieDomain = httpCookie.getDomain();
                getCookieManager().setCookie(accountCookieDomain, httpCookie.getName() + "=" + httpCookie.getValue());
            }
        }

        AuthManager mAuthManager = (AuthManager)AuthManager.getInstance(this);
        String authManagerCookieString = mAuthManager.getCookieString();
        if (!TextUtils.isEmpty(authManagerCookieString)) {
            getCookieManager().setCookie("https://login.example", authManagerCookieString);
        }
    }

    private void clearCookies(final ConditionVariable locked) {
        // Runs on the HandlerThread from clearCookiesBlocking. The callback opens the condition
        // whatever the success flag says, so the blocked caller always resumes.
        getCookieManager().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean success) {
                BaseWebViewActivity.openWhenDone(locked, success);
            }
        });
    }

    void showLoadError() {
        // Skipped while finishing, so no dialog is attached to an activity that is going away.
        if (isFinishing()) {
            return;
        }
        UiUtils.ProgressBarUtils.hideProgressBar(this.progressBar);
        DialogHelper.showMessageAndFinish(BaseWebViewActivity.this, getString(StringResourceIds.stringIdUpB0));
    }

    private void dispatchErrorCode(final int errorCode) {
        // Error codes come from exchange callbacks that can run off the UI thread, and dialogs
        // must be built on it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorForCode(errorCode);
            }
        });
    }

    private void showErrorForCode(final int errorCode) {
        // -24 gets the no-connection dialog with an action label. That label selects the
        // two-button version when airplane mode is off. -21 and every other code get the retry
        // dialog.
        if (-21 == errorCode) {
            showRetryDialog(userName);
        } else if (-24 == errorCode) {
            showNoConnectionDialog(getString(StringResourceIds.stringIdUpF0));
        } else {
            showRetryDialog(userName);
        }
    }

    /**
     * Logs and returns while finishing. The dialog cannot be dismissed by back or an outside tap,
     * so the user must choose retry, which starts a new sign-in and finishes, or close, which only
     * finishes.
     */
    void showRetryDialog(final String userName) {
        if (isFinishing()) {
            Telemetry.getInstance().logMessage("phnx_webview_activity_is_finished", null);
            return;
        }
        final Dialog dialog = new Dialog(this);
        DialogUtils.setupTextDialog(dialog,
                getString(StringResourceIds.stringIdUpF0),
                getString(StringResourceIds.stringIdUpK),
                getString(StringResourceIds.stringIdUpE),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRetryClicked(dialog, userName, view);
                    }
                },
                getString(StringResourceIds.stringIdUpC),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCloseClicked(dialog, view);
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onRetryClicked(Dialog dialog, String userName, View view) {
        // Dismissed before the activity finishes so the dialog window is not left attached.
        dialog.dismiss();
        startSignIn(userName);
        this.finish();
    }

    private void onCloseClicked(Dialog dialog, View view) {
        dialog.dismiss();
        this.finish();
    }

    /**
     * Any non-zero global setting counts as on. An unset value defaults to 0, which means off.
     */
    boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * In airplane mode the dialog offers close or open settings. Otherwise a null or empty action
     * gives a single dismiss button, and a non-empty action becomes the first button's text in a
     * two-button dialog. Every button dismisses and finishes. Each dialog is built in every case
     * but shown only if the activity is not finishing.
     */
    void showNoConnectionDialog(String action) {
        if (isAirplaneModeOn(BaseWebViewActivity.this)) {
            final Dialog dialog = new Dialog(this);
            DialogUtils.setupTextDialog(dialog,
                    getString(StringResourceIds.stringIdUpM),
                    getString(StringResourceIds.stringIdUpL),
                    getString(StringResourceIds.stringIdUpC),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onCloseAndFinishClicked(dialog, view);
                        }
                    },
                    getString(StringResourceIds.stringIdW),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOpenSettingsClicked(dialog, view);
                        }
                    });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            final Dialog dialog = new Dialog(this);
            if (TextUtils.isEmpty(action)) {
                DialogUtils.setupOneButtonDialog(dialog,
                        getString(StringResourceIds.stringIdC0),
                        getString(StringResourceIds.stringIdD0),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onDismissClicked(dialog, view);
                            }
                        });
            } else {
                DialogUtils.setupTwoButtonDialog(dialog,
                        action,
                        getString(StringResourceIds.stringIdB0),
                        getString(StringResourceIds.stringIdD0),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onDismissOrRetryClicked(dialog, view);
                            }
                        });
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }


    private void onCloseAndFinishClicked(Dialog dialog, View view) {
        // Click listeners already run on the UI thread, so runOnUiThread runs this straight away.
        this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
				BaseWebViewActivity.this.finish();				
			}
		});
    }

    private void onOpenSettingsClicked(Dialog dialog, View view) {
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Settings opens in a new task, and this activity finishes behind it.
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BaseWebViewActivity.this.startActivity(intent);
		        dialog.dismiss();
		        BaseWebViewActivity.this.finish();				
			}
		});
    }

    /**
     * Passes the user name as the login hint and this flow's name as the origin extra. The sign-in
     * activity is started for a result under request code 9002.
     */
    void startSignIn(String userName) {
        Telemetry.getInstance().logEvent("phnx_webview_refresh_cookies_sign_in_start", buildTrackingParams(null));
        Intent signInIntent = new SignInIntentBuilder()
                .setLoginHint(userName)
                .buildIntent(this);
        signInIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", getFlowName());
        startActivityForResult(signInIntent, 9002);
    }

    private void onDismissClicked(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onDismissOrRetryClicked(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Null by default. A subclass can return base parameters that every telemetry event in this
     * class then carries.
     */
    Map<String, Object> getTrackingParams() {
        return null;
    }

    /**
     * Callers put error_code and p_e_msg into the returned map.
     */
    Map<String, Object> buildTrackingParams(String url) {
        return Telemetry.putUriParts(getTrackingParams(), url);
    }

    /**
     * Checks run in this order: https, then the host allow list, then the wait on cookieLock. A
     * failed check logs the URL and finishes without loading, so an http link closes the activity.
     * Called on the UI thread while a refresh holds the lock, it stalls that thread until
     * refreshAccountAndLoad opens it.
     */
    void loadUrl(String url) {
        if (!URLUtil.isHttpsUrl(url)) {
            Telemetry.getInstance().logMessage("phnx_non_https_webview_url", url);
            finish();
            return;
        }

        if (!isUrlAllowed(this, url)) {
            Telemetry.getInstance().logMessage("phnx_webview_url_not_in_allow_list", url);
            finish();
            return;
        }

        cookieLock.block();
        Telemetry.getInstance().logEvent("phnx_" + getFlowName() + "_page_start",
                buildTrackingParams(url));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlInWebView(url);
            }
        });
    }

    /**
     * Headers added to every top-level load. Subclasses override this.
     */
    protected Map<String, String> getExtraHeaders() {
        return new HashMap<>();
    }

    /**
     * One client per activity, created on first use.
     */
    protected WebClient getWebViewClient() {
        if (this.webViewClient == null) {
            webViewClient = new WebClient();
        }
        return this.webViewClient;
    }

    /**
     * Delegates to HostValidator, which loadUrl consults for every page.
     */
    boolean isUrlAllowed(Context context, String url) {
        return HostValidator.isAllowedHost(context, url);
    }

    /**
     * Factory methods that clearCookiesBlocking uses; a subclass in this package can override
     * them.
     */
    ConditionVariable createCondition() {
        return new ConditionVariable();
    }

    protected CookieManager getCookieManager() {
        if (this.cookieManager == null) {
            // CookieSyncManager is created before CookieManager.getInstance, and the manager is
            // cached afterwards.
            CookieSyncManager.createInstance(getApplicationContext());
            this.cookieManager = CookieManager.getInstance();
        }
        return this.cookieManager;
    }

    /**
     * Ignores the success flag, so a failed cookie clear is not reported and the load continues.
     */
    private static void openWhenDone(ConditionVariable locked, Boolean success) {
        locked.open();
    }

    /**
     * Used in telemetry event names such as phnx_<flow>_page_start and as the sign-in origin
     * extra.
     */
    abstract String getFlowName();

    /**
     * First page loaded. It is also the fallback for refresh_cookies without a done URL and for
     * change-password without openUrl.
     */
    abstract String getStartUrl();

    /**
     * Inner client that reaches the activity's state. Because cookieLock is static, navigation in
     * any instance waits while any instance refreshes cookies.
     */
    class WebClient extends WebViewClient {

        // deprecated older devices
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Waits on cookieLock so a link followed during a refresh runs against fresh cookies.
            // A URL matching both checks runs both handlers. Returning true stops the WebView from
            // loading that URL itself.
            cookieLock.block();
            boolean overrideUrl = false;
            if (isIdpUrl(url)) {
                handleAppUrl(view.getContext(), url);
                overrideUrl = true;
            }

            if (isSignInRedirect(url)) {
                handleFinishRedirect(view.getContext(), url);
                overrideUrl = true;
            }
            return overrideUrl;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A null return falls through to super, which leaves the WebView to fetch normally.
            WebResourceResponse response = interceptRequest(url);
            return response == null ? super.shouldInterceptRequest(view, url) : response;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest  request) {
            // Same logic as the string overload, for the request-based callback.
            cookieLock.block();
            boolean overrideUrl = false;
            if (isIdpUrl(request.getUrl().toString())) {
                handleAppUrl(view.getContext(), request.getUrl().toString());
                overrideUrl = true;
            }

            if (isSignInRedirect(request.getUrl().toString())) {
                handleFinishRedirect(view.getContext(), request.getUrl().toString());
                overrideUrl = true;
            }
            return overrideUrl;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Falls back to the string overload of super with the request URL.
            WebResourceResponse response = interceptRequest(request.getUrl().toString());
            return response == null ? super.shouldInterceptRequest(view, request.getUrl().toString()) : response;
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Logs the legacy error callback with the WebView's code and description before the
            // default handling.
            Map<String, Object> params = buildTrackingParams(failingUrl);
            params.put("error_code", errorCode);
            params.put("p_e_msg", description);
            Telemetry.getInstance().logEvent("phnx_" + getFlowName() + "_page_error", params);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            // Logs the primary SSL error code, shows the load-error dialog, cancels the request so
            // the page does not continue, and stops loading.
            Map<String, Object> params = buildTrackingParams(view.getUrl());
            params.put("error_code", error.getPrimaryError());
            params.put("p_e_msg", "SSL Error");
            Telemetry.getInstance().logEvent("phnx_" + getFlowName() + "_page_error", params);

            showLoadError();
            handler.cancel();
            view.stopLoading();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // A monitoring hook sees the page start before the default handling.
            WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            UiUtils.ProgressBarUtils.hideProgressBar(BaseWebViewActivity.this.progressBar);

            // With no back history the current page is the first in the stack, so the federated
            // flag is cleared.
            if (!webView.canGoBack()) {
                federatedIdp = false;
            }
            super.onPageFinished(view, url);
        }

        /**
         * Empty URLs are not IdP URLs. getIdpUrl throws if the domain is not configured.
         */
        boolean isIdpUrl(String url) {
            return !TextUtils.isEmpty(url) && url.startsWith(getIdpUrl(BaseWebViewActivity.this));
        }

        private boolean isSignInRedirect(String url) {
            // A new ServerConfig is built on each call, and the URL is compared with its callback
            // URI as a prefix.
            ServerConfig serverConfig = new ServerConfig(BaseWebViewActivity.this);
            return !TextUtils.isEmpty(url) && url.startsWith(serverConfig.getCallbackUri().toString());
        }

        private void handleAppUrl(Context context, String url) {
            Uri uri = Uri.parse(url);
            final String path = uri.getPath();
            // The action is the path without its leading slash. The path /refresh_cookies gives
            // refresh_cookies, an empty path gives "", and /a/b gives a/b, which goes to
            // handleUnknownAction.
            String action = "";
            if (path.length() > 0) {
                action = path.substring(1);
            }

            Map<String, Object> params = buildTrackingParams(url);
            HashMap<String, String> queryParams = AccountUtils.parseQueryParams(uri);

            if ("refresh_cookies".equals(action)) {
                Telemetry.getInstance().logEvent("phnx_webview_refresh_cookies", params);
                handleRefreshCookies(context, uri, params);
            } else if ("refresh_oath_tokens".equals(action)) {
                Telemetry.getInstance().logEvent("phnx_webview_refresh_oath_tokens", params);
                // Stores where to go once the new tokens arrive. A missing or empty openUrl falls
                // back to the start URL.
                changePasswordRedirect = uri.getQueryParameter("openUrl");
                if (changePasswordRedirect == null || changePasswordRedirect.isEmpty()) {
                    changePasswordRedirect = getStartUrl();
                }
                authHandler = createAuthHandler(context);
                net.openid.appauth.AuthorizationRequest.Builder builder = authHandler.getAuthRequestBuilder();
                // Clears the prompt value on the built request.
                builder.setPrompt(null);
                // Set before the auth page loads so the next callback redirect runs through
                // handleFinishRedirect's token exchange.
                isChangePasswordFlow = true;
                String authUri = builder.build().toUri().toString();
                loadUrl(authUri);
                // This code runs on the UI thread, so runOnUiThread inside loadUrl has already run
                // loadUrlInWebView. These two lines therefore take effect after the load starts,
                // and they keep the WebView hidden during the auth pages until a later
                // loadUrlInWebView shows it.
                progressBar.setVisibility(View.VISIBLE) ;
                webView.setVisibility(View.INVISIBLE);

            } else if ("openurl".equals(action)) {
                Telemetry.getInstance().logEvent("phnx_open_url", params);
                String urlToLaunch = uri.getQueryParameter("url");
                // The URL goes to any app that can view it. With none available, it loads in this
                // WebView instead through loadSignInPage, so loadUrl's https and host checks
                // apply.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLaunch));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Telemetry.getInstance().logEvent("phnx_no_browser", null);
                    loadSignInPage(urlToLaunch);
                }
            } else {
                handleUnknownAction(context, action, queryParams);
            }
        }

        /**
         * Outside the change-password flow, the callback URI is returned as the result data with
         * the federated flag, and the activity finishes. In that flow, the URI goes to the auth
         * helper. Success reopens the saved redirect, result 9001 logs the error code and
         * description, and any other result logs the code. The callback may arrive off the UI
         * thread, so each UI step goes through runOnUiThread.
         */
        private void handleFinishRedirect(Context context, String url) {
            // change password flow does extra oauth steps
            if (!isChangePasswordFlow) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.putExtra("com.quatador.mobile.platform.phoenix.core.AuthActivity.federatedIdp", federatedIdp);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                if (authHandler == null) {
                    authHandler = createAuthHandler(context);
                }
                Uri uri = Uri.parse(url);

                authHandler.handleAuthResponse(context, uri, new AuthHelper.AuthResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data, AuthError error) {
                        if (resultCode == Activity.RESULT_OK) {
                            if (changePasswordRedirect != null) {
                                runOnUiThread(() -> reloadRedirectUrl());
                            } else {
                                Telemetry.getInstance().logMessage("phnx_webview_change_password_no_redirect_url",
                                        "No saved redirect url for change password flow");
                                runOnUiThread(() -> showLoadError());
                            }
                        } else if (resultCode == 9001){
                            Map<String, Object> params = Telemetry.putOrigin(null, "change_password_auth_flow");
                            Telemetry.getInstance().logErrorWithParams("phnx_webview_change_password_auth_flow_fail", error.getErrorCode(),
                                    error.getErrorDescription(), params);
                            runOnUiThread(() -> showLoadError());
                        } else {
                            Telemetry.getInstance().logMessage("phnx_webview_change_password_auth_flow_fail",
                                    "Unknown error in auth response " + resultCode + " " + error.getErrorDescription());
                            runOnUiThread(() -> showLoadError());
                        }
                    }

                    // Goes through loadSignInPage, so cookies are cleared and resynced with the
                    // new session before the redirect loads.
                    private void reloadRedirectUrl() {
                        loadSignInPage(changePasswordRedirect);
                    }
                });
            }
        }

        /**
         * At most one refresh per activity, counting saved state. The done URL is taken from done,
         * then .done, then the start URL; for example, a link carrying only .done uses that value.
         * A blank user name or no matching account ends in the load error. The counter rises
         * before the exchange, so a failed exchange also uses up the attempt.
         */
        void handleRefreshCookies(Context context, Uri uri, final Map<String, Object> params) {
            if (retryCount >= 1) {
                Telemetry.getInstance().logEvent("phnx_webview_refresh_cookies_max_retry", params);
                showLoadError();
                return;
            }

            String doneUrl = uri.getQueryParameter("done");
            if (Utils.isNullOrBlankOrNullText(doneUrl)) {
                doneUrl = uri.getQueryParameter(".done");
            }
            if (Utils.isNullOrBlankOrNullText(doneUrl)) {
                doneUrl = getStartUrl();
            }
            final String url = doneUrl;

            if (Utils.isNullOrBlankOrNullText(userName)) {
                showLoadError();
                return;
            }

            final AccountSession session = (AccountSession) AuthManager.getInstance(context).getAccountByUsername(userName);
            if (session != null) {
                retryCount += 1;
                final ConditionVariable done = new ConditionVariable();
                session.exchangeCredentials(context, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        // The reload runs on the UI thread before done opens, and errors go to
                        // reportError's dialog.
                        runOnUiThread(() -> reloadPageWithUrl(url));
                        done.open();
                    }

                    @Override
                    public void onError(final int errorCode) {
                        ErrorMapper.addErrorFields(params, errorCode);
                        Telemetry.getInstance().logEvent("phnx_webview_refresh_cookies_failure", params);
                        reportError(BaseWebViewActivity.this, errorCode);
                        done.open();
                    }

                    private void reloadPageWithUrl(String url) {
                        reloadPage(url);
                    }
                });
                // Off the main thread, holds this callback thread until the exchange reports
                // success or error. Both listener paths open done, so the wait always ends.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    done.block();
                    done.close();
                }
            } else {
                Telemetry.getInstance().logEvent("phnx_webview_refresh_cookies_no_account", params);
                showLoadError();
            }
        }
    }

    /**
     * Reloading repeats the full cookie preparation in loadSignInPage rather than just calling
     * loadUrl.
     */
    void reloadPage(String doneUrl) {
        loadSignInPage(doneUrl);
    }

    /**
     * Probes CookieManager first, because it throws when no WebView provider is installed. Two
     * known failure shapes show a message and finish, and any other exception is rethrown. With no
     * session for the user, cookies are cleared and synced on the calling thread. Only
     * TrapActivity and AuthWebViewActivity then load, and other subclasses finish. With a session,
     * the work moves to a background thread.
     */
    protected void loadSignInPage(final String url) {
        try {
            // Fails when no WebView is installed.
            CookieManager.getInstance();
        } catch (Exception e) {
            // Matched by the exception message text.
            if (UiUtils.messageContains(e, "MissingWebViewPackageException")) {
                Telemetry.getInstance().logMessage("phnx_webview_exception", e.getClass().toString());
                DialogHelper.showMessageAndFinish(BaseWebViewActivity.this, getString(StringResourceIds.stringIdUpK0));
                return;
            } else if (e instanceof AndroidRuntimeException && UiUtils.isCausedBy(e, InvocationTargetException.class)
                && e.getCause().getCause() != null && UiUtils.isCausedBy(e.getCause().getCause(), UnsatisfiedLinkError.class)) {
                Telemetry.getInstance().logMessage("phnx_webview_exception", e.getClass().toString());
                DialogHelper.showMessageAndFinish(BaseWebViewActivity.this, getString(StringResourceIds.stringIdUpL0));
                return;
            }
            throw e;
        }

        AccountSession session = (AccountSession) AuthManager.getInstance(this).getAccountByUsername(this.userName);
        if (session == null) {
            clearCookiesBlocking();
            startCookieFetch();
            syncAccountCookies();
            syncCookiesForUrl(url);
            if ((this instanceof TrapActivity) || (this instanceof AuthWebViewActivity)) {
                loadUrl(url);
            } else {
                finish();
            }
        } else {
            final AccountSession finalSession = session;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Closed before anything else, so any load or navigation that starts while
                    // cookies are cleared and refreshed waits in loadUrl or
                    // shouldOverrideUrlLoading. refreshAccountAndLoad reopens it on every path.
                    cookieLock.close();
                    clearCookiesBlocking();
                    startCookieFetch();
                    syncCookiesForUrl(url);
                    refreshAccountAndLoad(finalSession, url);
                }
            });
        }
    }

    Handler createHandler(Looper looper) {
        return new Handler(looper);
    }

    HandlerThread createHandlerThread() {
        return new HandlerThread("PhoenixBaseWebView");
    }

    /**
     * Only dismiss is handled here, and other actions are ignored. shouldOverrideUrlLoading has
     * already returned true for them, so the WebView does not load them. Subclasses override this
     * to add actions.
     */
    protected void handleUnknownAction(Context context, String path, HashMap<String, String> queryParams) {
        if ("dismiss".equals(path)) {
            finish();
        }
    }

    CookieFetchTask createCookieTask() {
        return new CookieFetchTask(getCookieManager());
    }

    /**
     * Reads the analytics session cookie on a background thread and writes it on the UI thread in
     * onPostExecute. The manager is held weakly and skipped if cleared.
     */
    static class CookieFetchTask extends AsyncTask<Void, Void, HttpCookie> {
        private WeakReference<CookieManager> managerRef;

        CookieFetchTask(CookieManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        protected HttpCookie doInBackground(Void... voids) {
            return Analytics2.getSessionCookie();
        }

        @Override
        protected void onPostExecute(HttpCookie httpCookie) {
            if (httpCookie == null) {
                return;
            }
            CookieManager manager = this.managerRef.get();
            if (manager != null) {
                String cookieStr = httpCookie.toString();

                // Attributes are appended only when missing. A secure cookie with max age 3600
                // whose string is B=v becomes B=v; Secure; HttpOnly; MaxAge=3600. Secure is added
                // only for secure cookies, while HttpOnly and MaxAge are always added.
                if (!cookieStr.contains(" Secure")) {
                    String extra = (httpCookie.getSecure()) ? ";"+" Secure" : "";
                    cookieStr = cookieStr.concat(extra);
                }

                if (!cookieStr.contains(" HttpOnly")) {
                    cookieStr = cookieStr.concat(";"+" HttpOnly");
                }

                if (!cookieStr.contains(" MaxAge=")) {
                    cookieStr = cookieStr.concat(";"+" MaxAge="+httpCookie.getMaxAge());
                }

                // The final string decides the origin: with Secure the cookie goes to the https
                // form of its domain, and otherwise to the bare domain.
                if(cookieStr.contains(" Secure")) {
                    String cookieDomain = "https://" + httpCookie.getDomain();
                    manager.setCookie(cookieDomain, cookieStr);
                } else {
                    manager.setCookie(httpCookie.getDomain(), cookieStr);
                }
            }
        }
    }

    /**
     * Resolves the theme name attribute as a string. initViews checks it for the substring dark.
     */
    String getThemeName() {
        return (String) UiUtils.ThemeUtils.resolveThemeAttribute(this, AttrIds.themeName).string;
    }

    /**
     * Builds the layout, finds the WebView and progress bar, and picks a black or white background
     * from the theme name. The listed failure kinds, including a missing package anywhere in the
     * cause chain, show a message and finish, and others are rethrown. onCreate still calls
     * loadSignInPage after a handled failure.
     */
    void initViews() {
        try {
            setDefaultContentView();

            this.webView = (WebView) findViewById(ViewIds.webViewId);

            // Any theme name containing dark gets a black background, and all others white.
            if (getThemeName().contains("dark")) {
                this.webView.setBackgroundColor(Color.BLACK);
            } else {
                this.webView.setBackgroundColor(Color.WHITE);
            }

            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            this.progressBar = (ProgressBar) findViewById(ViewIds.progressBarId);
            configureWebView();
            
        } catch (Exception e) {
            if (e instanceof IllegalArgumentException || e instanceof InflateException ||
                    e instanceof InvocationTargetException || UiUtils.isCausedBy(e, PackageManager.NameNotFoundException.class)) {
                Telemetry.getInstance().logMessage("phnx_webview_exception", e.getClass().toString());
                DialogHelper.showMessageAndFinish(this, this.getString(StringResourceIds.stringIdUpJ0));
                return;
            }
            throw e;
        }
    }

    /**
     * The helper is built with an empty header map, and initAuthService runs on it before it is
     * returned.
     */
    AuthHelper createAuthHandler(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        AuthHelper authHelper = new AuthHelper(context, headers);
        authHelper.initAuthService(context);
        return authHelper;
    }

    /**
     * Blocks screenshots unless the app is debuggable or installed from a trusted store.
     */
    @Override
    protected void onStart() {
        // Runs on every start, not only at creation, so screenshots stay disabled after the
        // activity returns to the foreground. Disabling happens before super.onStart.
        if (!PhoenixUtils.AppSecurity.isDebuggable(getApplicationContext()) &&
                !PhoenixUtils.AppSecurity.isInstalledFromTrustedStore(getApplicationContext())) {
            UiUtils.disableScreenshots(this);
        }

        super.onStart();
    }
}

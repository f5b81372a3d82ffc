/*
 * Shows the sign-in page in a web view started with a url and an optional regType.
 * interceptRequest answers three page-initiated paths natively: an OTP fetch through
 * SmsRetrieverHelper, the /phoenix/getgoogleaccount path through AuthWebViewClient, and the
 * phone-number path through PhoneNumberRegFlow. Each handler is created on first use. Activities
 * those handlers start report back through onActivityResult under request codes 4778 and 2777.
 * Registration regTypes add device headers to requests. The url, regType and the flag for whether
 * the account handler was triggered survive recreation.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.util.HashMap;
import java.util.Map;

public class AuthWebViewActivity extends BaseWebViewActivity {
    String url;
    String regType;
    AuthWebViewClient siwgHandler;
    PhoneNumberRegFlow phoneRegHandler;
    /**
     * Set when the account handler is created on a request, so a recreated activity rebuilds it to
     * receive its activity result.
     */
    boolean siwgXhrTriggered = false;
    SmsRetrieverHelper otpHelper;

    @Override
    protected WebResourceResponse interceptRequest(String url) {

        // Supports a JS function call to Android, by pretending that the JS loads a URL
        // and then replacing the URL with the result
        String baseUrl = "https://" + ServerConfig.buildHost(this) + "/phoenix/v1/getOTP";
        // The OTP helper starts listening on first request. buildOtpResponse calls waitForResult
        // before reading the status, then returns that status's key and value as the JSON body.
        // onStop drops the helper, so a later request starts a new listener.
        if(url.startsWith(baseUrl)) {
            if (otpHelper == null) {
                initOtpHelper(this);
            } return buildOtpResponse();
        }else if (url.startsWith(WebResponseHelper.buildUrl(this, "/phoenix/getgoogleaccount"))) {
            if(siwgHandler == null) {
                siwgHandler = new AuthWebViewClient(this, true);
                siwgXhrTriggered = true;
            }
            return siwgHandler.shouldInterceptRequest(this, url);
        } else if(url.startsWith(WebResponseHelper.buildUrl(this, "/phoenix/v1/getphonenumber"))) {
            if(phoneRegHandler == null) {
                String phoneNumberHint = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core_PhoneNumberHint");
                phoneRegHandler = new PhoneNumberRegFlow(phoneNumberHint);
                // Creating the phone handler clears the flag, so after recreation the account
                // handler is not rebuilt.
                siwgXhrTriggered = false;
            }
            return phoneRegHandler.start(this, url);
        } else {
            return super.interceptRequest(url);
        }
    }

    SmsRetrieverHelper createOtpHelper() {
        return new SmsRetrieverHelper();
    }

    protected WebResourceResponse buildOtpResponse() {
        SmsRetrieverHelper otpHelper = this.otpHelper;
        otpHelper.waitForResult();
        SmsRetrieverHelper.SmsStatus result = otpHelper.status;
        return WebResponseHelper.toWebResponse(otpHelper.buildJson(result.getKey(), result.getValue()));
    }

    void initOtpHelper(final Context ctx) {
        otpHelper = createOtpHelper();
        otpHelper.startListening(ctx);
    }

    GuidProvider createAppTokenProvider() {
        return new GuidProvider(getApplication());
    }

    boolean isRegistrationFlow() {
        return "usernameregpst".equals(regType) || "phonereg".equals(regType) || "phoneregwithnodata".equals(regType);
    }

    @Override
    Map<String, Object> getTrackingParams() {
        Map<String, Object> params = null;
        if (!TextUtils.isEmpty(regType)) {
            params = new HashMap<>();
            params.put("regType", regType);
        }
        return params;
    }

    boolean resultHandled;

    boolean shouldFinishOnBack() {
        // In username registration, or once the phone flow has started, back finishes the activity
        // instead of stepping through web history.
        return "usernameregpst".equals(regType) || (phoneRegHandler != null);
    }

    @Override
    protected Map<String, String> getExtraHeaders() {
        // Only the three registration regTypes get these headers. The device id is the Base64
        // encoding of the DeviceFingerprintBuilder token; the other header takes AuthManager's
        // getFirstNonEmptyName.
        if (isRegistrationFlow()) {
            Map<String, String> headers = new HashMap<>();
            AuthManager am = (AuthManager) AuthManager.getInstance(this);
            headers.put("sdk-device-id", PhoenixUtils.encodeBase64(DeviceFingerprintBuilder.INSTANCE.buildToken(getApplicationContext())));
            headers.put("sdk-device-secret", am.getFirstNonEmptyName());
            return headers;
        }
        return super.getExtraHeaders();
    }

    @Override
    String getFlowName() {
        return "auth_webview";
    }

    @Override
    String getStartUrl() {
        if (url != null) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("webview", "1");
            String appToken = createAppTokenProvider().getAccessToken();
            if (appToken != null) {
                builder.appendQueryParameter("vzAppToken", appToken);
            }
            return builder.build().toString();
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for 4778 are forwarded only with non-null data, while results for 2777 are
        // forwarded even with null data. The superclass is called in every case.
        if (requestCode == 4778 && data != null) {
            if (siwgHandler != null) {
                siwgHandler.onActivityResult(requestCode, resultCode, data, this);
            } else {
                Telemetry.getInstance().logMessage("xhr_request_handler_is_null", "SIWG handler is null");
            }
        } else if (requestCode == 2777) {
            if (phoneRegHandler != null) {
                phoneRegHandler.onActivityResult(requestCode, resultCode, data, this);
            } else {
                Telemetry.getInstance().logMessage("xhr_request_handler_is_null", "Phone reg handler is null");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (shouldFinishOnBack()) {
            finish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("saved_url");
            regType = savedInstanceState.getString("saved_regType");
            siwgXhrTriggered = savedInstanceState.getBoolean("saved_is_siwg_XHR_triggered", false);
            // Recreated with false as its second argument, unlike the true passed when a request
            // creates it.
            if(siwgXhrTriggered && siwgHandler == null) {
                siwgHandler = new AuthWebViewClient(this, false);
            }
        } else {
            url = getIntent().getStringExtra("url");
            regType = getIntent().getStringExtra("regType");
        }
        // super.onCreate is still called before finishing, because Android requires it on every
        // onCreate path.
        if (url == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("saved_url", url);
        outState.putString("saved_regType", regType);
        outState.putBoolean("saved_is_siwg_XHR_triggered", siwgXhrTriggered);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onStop() {
        if (otpHelper != null) {
            otpHelper.stopListening(this);
            otpHelper = null;
        }
        super.onStop();
    }
}

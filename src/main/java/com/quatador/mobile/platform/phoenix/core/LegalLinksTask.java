/*
 * Fetches the legal links document on an AsyncTask worker thread and reports the result through
 * LegalLinksCallback. A known, non-instant-app account gets an authenticated request through
 * AuthRequestClient. Otherwise a plain GET is sent with cookie headers. Parse failures and HTTP
 * error codes become small integer error values for the callback.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import okhttp3.Headers;

import org.json.JSONException;

class LegalLinksTask extends AsyncTask<Object, Void, Void> {

  interface LegalLinksCallback {

    void onSuccess(LegalLinks links);

    void onError(int error);
  }

  private LegalLinksCallback callback;
  /**
   * Created per task and package-visible, so fetchLegalLinks always uses this field's client.
   */
  AuthRequestClient requestHelper = AuthRequestClient.create();

  LegalLinksTask(LegalLinksCallback callback) {
    this.callback = callback;
  }

  /**
   * Any code other than the two listed maps to 3; a body that fails to parse is reported
   * separately as 2.
   */
  private void onErrorCode(int code) {
    int error;
    switch (code) {
      // codes 2303 and 2300 are reported as an invalid account
      case 2303:
      case 2300:
        error = 1;
        break;
      default:
        error = 3;
        break;
    }
    callback.onError(error);
  }

  private void onResponseBody(String body) {
    try {
      LegalLinks links = LegalLinks.parse(body);
      callback.onSuccess(links);
    } catch (JSONException e) {
      callback.onError(2);
    }
  }

  /**
   * The request path is https plus the configured host plus the legal-links path, passed through
   * ApiUriBuilder to add the base query parameters.
   */
  void fetchLegalLinks(Context context, String pref) {
    boolean isInstantApp = instantapps.InstantAppUtils.isInstantApp(context);
    // Instant apps never look up an account, so they always take the cookie-header branch.
    AccountSession account = isInstantApp ? null : (AccountSession) AuthManager.getInstance(context).getAccountByUsername(pref);
    String host = new ServerConfig(context).getHost();
    Uri.Builder uriBuilder = new Uri.Builder()
        .scheme("https")
        .encodedAuthority(host)
        .appendEncodedPath("api/v1/legal/links");
    ApiUriBuilder apiUriBuilder = new ApiUriBuilder(uriBuilder);
    String path = apiUriBuilder.buildBaseUri(context).build().toString();
    // Here the result arrives through responseCallback rather than a return value, and the same
    // onResponseBody and onErrorCode handlers are reused.
    if (account != null) {
      AuthRequestClient.ResponseCallback responseCallback = new AuthRequestClient.ResponseCallback() {
        @Override
        public void onSuccess(String body) {
          onResponseBody(body);
        }

        @Override
        public void onError(int responseCode, HttpResponseException exception) {
          onErrorCode(responseCode);
        }
      };
      requestHelper.get(context, pref, path, responseCallback);
    } else {
      // This branch is synchronous, so the callback runs on the worker thread that called
      // fetchLegalLinks.
      try {
      Headers headers = Headers.of(
                PhoenixUtils.CookieUtils.getCookieHeaders(context, null));
        String response = AccountHttpClient.getInstance(context).get(context, path, headers);
        onResponseBody(response);
      } catch (HttpResponseException e) {
        onErrorCode(e.getResponseCode());
      }
    }
  }

  @Override
  protected Void doInBackground(Object... params) {
    // execute must be given the Context first and the username second; other types fail these
    // casts.
    Context context = (Context) params[0];
    String pref = (String) params[1];
    fetchLegalLinks(context, pref);
    return null;
  }
}

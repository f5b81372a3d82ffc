/*
 * Wraps a single shared OkHttpClient, created lazily on the first getInstance call with a disk
 * cache and a default-headers network interceptor, and offers request helpers for form, JSON,
 * multipart and plain GET calls. Every helper first checks that the URL is https with a non-blank
 * host. The blocking helpers then pass their request to executeRequest, which checks connectivity,
 * maps transport exceptions and most non-2xx statuses to HttpResponseException codes, and returns
 * the open response; readBody then reads and closes it. postAsync is the one asynchronous path: it
 * reports through ApiCallback with negative codes instead of throwing.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.URLUtil;

import interceptor.DefaultHeadersInterceptor;
import network.HttpClientBuilder;
import app.util2.Utils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client class that handles all network interactions required by the Phoenix framework.
 * This class is a singleton built on OkHttpClient which is thread-safe and reuses connections
 * in a pool to reduce delays/overhead.
 */

public class AccountHttpClient {

    /**
     * Built once in the constructor from the first Context passed in; every request from every
     * caller goes through this one client and its cache.
     */
    private volatile OkHttpClient client;
    /**
     * Lazily created singleton; volatile so a thread that reads it as non-null outside the lock
     * also sees the fully built object.
     */
    private volatile static AccountHttpClient instance;

    /**
     * One form-data part: the two-argument constructor makes a text field, the three-argument one
     * a file part with its own body, and buildMultipartBody picks the kind by whether fileName is
     * set.
     */
    static class MultipartPart {
        private String name;
        private String fileName;
        private RequestBody body;
        private String value;

        MultipartPart(String name, String value) {
            this.name = name;
            this.value = value;
        }

        MultipartPart(String name, String fileName, RequestBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }

        static String getFileName(MultipartPart part) { return part.fileName; }

        static String getName(MultipartPart part) { return part.name; }

        static RequestBody getBody(MultipartPart part) { return part.body; }

        static String getValue(MultipartPart part) { return part.value; }

    }


    /**
     * Result sink for postAsync. onError receives -50 for a bad URL or a missing body and -24 for
     * no network or a failed call, with a null exception in those cases. It receives -40 for a
     * non-200 status, and then the exception holds the status and the body text.
     */
    interface ApiCallback {
        void onSuccess(String result);
        void onError(int result, HttpResponseException exception);
    }

    /**
     * Creates the OkHttpClient instance with cache.
     */
    private AccountHttpClient(Context cxt) {
        this.client = createClient(cxt);
    }

    /**
     * Synchronized re-check of instance, so two threads racing through getInstance create only one
     * client.
     */
    private synchronized static void initialize(Context cxt) {
        if (instance == null) {
            instance = new AccountHttpClient(cxt);
        }
    }

    private OkHttpClient createClient(Context cxt) {
        // OkHttp's disk cache size, in bytes, is read from an integer resource, and the cache
        // lives in the app's cache directory.
        long sizeOfCache = cxt.getResources().getInteger(ResourceIds.cacheSize);
        Cache cache = new Cache(cxt.getCacheDir(), sizeOfCache);
        // Added as a network interceptor, so it runs for requests that reach the network but not
        // for responses served straight from the cache.
        return HttpClientBuilder.newBuilder()
                .addNetworkInterceptor(new DefaultHeadersInterceptor())
                .cache(cache)
                .build();
    }

    /**
     * Takes the lock only while instance is still null. The Context matters only on the first
     * call; later calls get the same client whatever Context they pass.
     */
    public static AccountHttpClient getInstance(Context cxt) {
        if (instance == null) {
            initialize(cxt);
        }
        return instance;
    }

    /**
     * A part with a fileName becomes a file part using its body. Otherwise a part with a non-null
     * value becomes a text field, and a part with neither is left out.
     */
    private static okhttp3.RequestBody buildMultipartBody(List<MultipartPart> parts) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (MultipartPart part: parts) {
            if (MultipartPart.getFileName(part) != null) {
                builder.addFormDataPart(MultipartPart.getName(part),
                        MultipartPart.getFileName(part), MultipartPart.getBody(part));
            } else if (MultipartPart.getValue(part) != null) {
                builder.addFormDataPart(MultipartPart.getName(part),
                        MultipartPart.getValue(part));
            }
        }

        return builder.build();
    }

    /**
     * Reads the airplane-mode flag as an int with 0 for a missing setting, so only a stored 1
     * counts as on.
     */
    static boolean isAirplaneModeOn(Context cxt) {
        return android.provider.Settings.System.getInt(cxt.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * A network that is still connecting counts as connected; a missing ConnectivityManager or no
     * active network gives false.
     */
    static boolean isNetworkConnected(Context cxt){

        ConnectivityManager cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    private static boolean hasValidHost(String url) {
        String host;
        try {
            host = new URI(url).getHost();
            return !Utils.isNullOrBlankOrNullText(host);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    static boolean isValidHttpsUrl(String urlString) {
        boolean valid = true;
        if (Utils.isNullOrBlankOrNullText(urlString)) {
            valid = false;
        } else if (!URLUtil.isHttpsUrl(urlString)) {
            valid = false;
        } else if (!hasValidHost(urlString)) {
            valid = false;
        }
        return valid;
    }

    /**
     * Validation and the connectivity check report synchronously on the calling thread. The result
     * of the call itself arrives on OkHttp's background thread, so callback code that touches UI
     * must post to the main thread itself.
     */
    void postAsync(Context context, String url, Map<String, String> headers,
                   final String body, final ApiCallback callback) {
        if (!isValidHttpsUrl(url)) {
            callback.onError(-50, null);
            return;
        }
        if (!isNetworkConnected(context)) {
            callback.onError(-24, null);
            return;
        }
        // A null or empty header map leaves the request with no extra headers.
        Headers.Builder builder = new Headers.Builder();
        if (!Utils.isEmptyMap(headers)) {
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        Headers headerList = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .headers(headerList)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        body))
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-24, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int statusCode = response.code();
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    callback.onError(-50, null);
                    return;
                }
                // The body is read before the status is checked so that a non-200 error can carry
                // the server's text; string() also closes the body.
                String responseBodyContent = responseBody.string();
                // Only exactly 200 counts as success; a 201 or 204 goes to onError with -40.
                if (statusCode == 200) {
                    callback.onSuccess(responseBodyContent);
                } else {
                    callback.onError(-40,
                            new HttpResponseException(statusCode, "Non 200 response from server",
                                    responseBodyContent));
                }

            }
        });
    }

    /**
     * Utility to POST form parameters to the given string URL and return only the
     * response code from the transaction.
     *
     * @param context
     * @param url string form of the URI.
     * @param headers map storing the header key/value pairs.
     * @param formParams map of RequestParams to attach as the body.
     * @return the response code from the HTTP transaction.
     * @throws HttpResponseException
     */
    int postFormForCode(Context context, String url, Map<String, String> headers,
                        Map<String, String> formParams) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        Headers.Builder builder = new Headers.Builder();
        if (!Utils.isEmptyMap(headers)) {
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        Headers headerList = builder.build();
        String body = ApiUriBuilder.encodeParams(formParams);
        Request request = new Request.Builder()
                .url(url)
                .headers(headerList).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        body))
                .build();
        // executeRequest throws for every non-2xx status except 400, so the code returned here is
        // either in 200–299 or 400.
        Response response = executeRequest(context, request);
        // Closing first releases the connection; the status code can still be read from the closed
        // response.
        response.close();
        return response.code();
    }

    /**
     * Sends the given headers to the URL and returns the body text, or null when the response has
     * no body.
     */
    String get(Context context, String url, Headers headers) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }

        headers.newBuilder().add("content-type", "application/x-www-form-urlencoded").build();

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .build();
        Response response = executeRequest(context, request);
        return readBody(response);
    }

    /**
     *  Patch some json to server.
     */
    String patchJson(Context context, String url, Map<String, String> headers,
                     String json) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .patch(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                        json))
                .build();
        Response response = executeRequest(context, request);

        // The header value is lowercased so the check below ignores case.
        String responseContentType = (response.header("Content-Type") != null) ?
                response.header("Content-Type").toLowerCase() : null;

        // The whole header must equal application/json, so a value with a parameter, such as
        // application/json; charset=utf-8, also ends here with 2200. The response is closed before
        // throwing.
        if (Utils.isNullOrBlankOrNullText(responseContentType) ||
                !responseContentType.equals("application/json")) {
            response.close();
            throw new HttpResponseException(2200,
                    context.getString(StringResourceIds.genericError));
        }
        // return the new json if it's json type.
        return readBody(response);
    }

    String postJson(Context context, String url, Map<String, String> headers,
                    String json) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                        json))
                .build();

        Response response = executeRequest(context, request);
        // A 204 No Content response has no body to check or read, so null is returned instead of
        // text.
        if (response.code() == 204) {
            // doesn't have body, return null
            response.close();
            return null;
        }

        String responseContentType = (response.header("Content-Type") != null) ?
                response.header("Content-Type").toLowerCase() : null;

        // Here only the start of the header must match: application/json; charset=utf-8 is
        // accepted, text/plain is not.
        if (Utils.isNullOrBlankOrNullText(responseContentType) ||
                responseContentType.indexOf("application/json") != 0) {
            response.close();
            throw new HttpResponseException(2200,
                    context.getString(StringResourceIds.genericError));
        }
        // return the response body if the content type starts with application/json
        return readBody(response);
    }

    int postJsonForCode(Context context, String url, Map<String, String> headers,
                    String json) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                        json))
                .build();

        Response response = executeRequest(context, request);
        // As in postFormForCode, the code is 200–299 or 400, since other statuses throw inside
        // executeRequest.
        response.close();
        return response.code();
    }

    /**
     *  Put some json to server.
     */
    String putJson(Context context, String url, Map<String, String> headers,
                     String json) throws HttpResponseException {
        if (!isValidHttpsUrl(url)) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                        json))
                .build();
        Response response = executeRequest(context, request);

        String responseContentType = (response.header("Content-Type") != null) ?
                response.header("Content-Type").toLowerCase() : null;

        // As in patchJson, the lowercased header must equal application/json exactly.
        if (Utils.isNullOrBlankOrNullText(responseContentType) ||
                !responseContentType.equals("application/json")) {
            response.close();
            throw new HttpResponseException(2200,
                    context.getString(StringResourceIds.genericError));
        }
        // return the new json if it's json type.
        return readBody(response);
    }

    String postMultipart(Context context, Uri url, Map<String, String> headers,
                         List<MultipartPart> parts) throws HttpResponseException {
        // The Uri is validated in its string form, the same form later given to the request.
        if (!AccountHttpClient.isValidHttpsUrl(url.toString())) {
            throw new HttpResponseException(2400, "Input url is invalid.", null);
        }
        // An empty or missing part list is rejected with 2306 before any body is built.
        if (Utils.isEmptyList(parts)) {
            throw new HttpResponseException(2306, "Multipart body must have at least one part", null);
        }
        if (headers == null) {
            headers = new HashMap<>();
        }

        Headers headerList = Headers.of(headers);

        RequestBody body = AccountHttpClient.buildMultipartBody(parts);

        Request request = new Request.Builder()
                .headers(headerList)
                .url(url.toString())
                .post(body)
                .build();

        Response response = executeRequest(context, request);

        return readBody(response);
    }

    /**
     * Shared synchronous path for every blocking helper. On return the response is still open, and
     * the caller must close it, either directly or through readBody.
     */
    Response executeRequest(Context context, Request request) throws HttpResponseException{
        Response response;

        // Checked before calling, so an offline device gets 2303 with airplane mode on and 2300
        // otherwise, without waiting for a connect attempt.
        if (!AccountHttpClient.isNetworkConnected(context)) {
            if (AccountHttpClient.isAirplaneModeOn(context)) {
                throw new HttpResponseException(2303,
                        context.getString(StringResourceIds.airplaneModeError));
            } else {
                throw new HttpResponseException(2300,
                        context.getString(StringResourceIds.networkError));
            }
        }

        try {
            response = client.newCall(request).execute();
        } catch (SSLHandshakeException e) {
            throw new HttpResponseException(2302,
                    context.getString(StringResourceIds.sslHandshakeError));
        } catch (SSLPeerUnverifiedException e) {
            throw new HttpResponseException(2301,
                    context.getString(StringResourceIds.sslPeerUnverifiedError));
        } catch (SocketTimeoutException | SocketException e) {
            throw new HttpResponseException(2304,
                    context.getString(StringResourceIds.networkError));
        } catch (IOException e) {
            throw new HttpResponseException(2200, context.getString(StringResourceIds.genericError));
        }

        // 401 and 403 keep the real status, so callers such as NavGroupsTask can refresh
        // credentials and retry. 408 and 504 keep the status with a network-error message, and
        // every other non-2xx status except 400 becomes 2200. Each throwing branch closes the
        // response first.
        if (!response.isSuccessful()) {
            // a 400 response is handed back to the caller
            switch (response.code()) {
                case 400: {
                    break;
                }
                case 401:
                case 403:
                    response.close();
                    throw new HttpResponseException(response.code(), response.message());
                case 408:
                case 504:
                    response.close();
                    throw new HttpResponseException(response.code(),
                            context.getString(StringResourceIds.networkError));
                default:
                    response.close();
                    throw new HttpResponseException(2200,
                            context.getString(StringResourceIds.genericError));
            }
        }
        return response;
    }

    /**
     * Hands out the shared client, so other code can make calls with the same cache, interceptor
     * and connection pool.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Extract body string from response and close the response properly. This method catches the
     * IOException because its callers will be wrapping HttpResponseException anyway.
     * @param response okhttp3 Response object
     * @return string of body
     * @throws HttpResponseException
     */

    String readBody(Response response) throws HttpResponseException {
        // Stays null when the response has no body, and callers return that null as their result.
        String responseStr = null;
        ResponseBody body = response.body();
        try {
            if (body != null) {
                responseStr = body.string();
            }
        } catch (IOException e) {
            // A read failure becomes 2200 with no message; the finally block still closes the
            // body.
            throw new HttpResponseException(2200, null);
        } finally {
            if (body != null) {
                body.close();
            }
        }
        return responseStr;
    }
}

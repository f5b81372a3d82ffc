/*
 * Fetches configuration by sending the JSON from ConfigParameters in an HTTP POST and returning
 * the response stream. The constructor fixes the URL and a User-Agent shared by all instances.
 * openStream fills in the guid and reason code, and takes identifiers from the cookie database
 * when no device id is set. It then chooses cookies, moving them to the portal domain on a force
 * refresh, and adds a stored ETag as If-None-Match. Finally it writes the body and records status,
 * latency, request id and ETag. disconnect releases the connection that openStream opened.
 */
package app.config.yconfig;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.yahoo.android.yconfig.internal.RefreshType;
import com.yahoo.android.yconfig.internal.SdkInfo;

import cookies.ConfigDatabase;
import cookies.ConfigDatabaseFactory;
import app.telemetry2.CookieData;

import app.logging.AppLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import config.ConfigStringRes;

import storage.ConfigJsonStore;

import util.ConfigUtils;

/**
 * Fetches configuration data by sending configuration parameters via HTTP POST.
 * Device and app information are sent to the server in the POST request body.
 */
public class PostConfigFetcher extends ConfigRequest {
    private HttpURLConnection connection;
    private ConfigParameters parameters;
    private Context context;
    /**
     * Static, so the value built by the most recently constructed instance is the one every
     * instance sends.
     */
    private static String userAgent;

    /**
     * Creates a new configuration fetcher with the specified URL and parameters.
     * 
     * @param urlStr The server URL (without query parameters)
     * @param params The configuration parameters to send in POST body
     * @param context The Android context
     */
    PostConfigFetcher(final String urlStr, final ConfigParameters params, final Context context) {
        this.context = context;
        // Without a context the constructor returns here, leaving url, parameters and the
        // User-Agent as they were.
        if (this.context == null) {
            return;
        }
        if (urlStr != null) {
            this.url = urlStr;
        }
        this.parameters = params;
        final String[] strArr = ConfigUtils.getAppInfo(context);
        // Built from the user agent string resource, the fixed SDK version, the first two entries
        // of ConfigUtils.getAppInfo, and the OS release and build ID.
        PostConfigFetcher.userAgent = context.getString(ConfigStringRes.user_agent_string) + "/6.17.1" + " (" + strArr[0] + "/" + strArr[1] + ") (Android " + Build.VERSION.RELEASE + "/" + Build.ID + ")";
        // The query is appended with '?', so urlStr must not already carry a query string.
        this.url += "?sdk=6.17.1";
    }

    /**
     * Disconnects the HTTP connection.
     * Called when the request is complete or failed.
     */
    @Override
    protected void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    /**
     * Opens an input stream to receive the configuration data.
     * Sends configuration parameters as JSON in the POST request body and retrieves
     * the server response containing configuration data.
     * 
     * @return The input stream containing the server response (JSON configuration data)
     * @throws IOException If a network error occurs or server returns an error
     */
    @Override
    protected InputStream openStream() throws IOException {
        URL url = new URL(this.url);
        Uri uri = Uri.parse(this.url);
        long currentTimeMillis = System.currentTimeMillis();
        this.connection = (HttpURLConnection) url.openConnection();
        this.connection.setReadTimeout(10000);
        this.connection.setConnectTimeout(15000);
        this.connection.setRequestMethod("POST");
        this.connection.setRequestProperty("User-Agent", PostConfigFetcher.userAgent);
        this.connection.setRequestProperty("Content-Type", "application/json");
        this.connection.setRequestProperty("x-request-id", UUID.randomUUID().toString());
        this.connection.setDoInput(true);
        this.connection.setDoOutput(true);
        // Stored ETags are keyed by the hash of a Y cookie id or by "default"; when none are
        // stored an empty object is used, so the optString lookups below return empty strings
        // instead of failing.
        JSONObject storedEtags = ConfigJsonStore.getEtags();
        if (storedEtags == null) {
            storedEtags = new JSONObject();
        }
        ConfigDatabase configDatabase = ConfigDatabaseFactory.getInstance(this.context);
        ConfigParameters.ResponseType responseType = this.parameters.getResponseType();
        RefreshType refreshType = this.parameters.getRefreshType();
        ConfigParameters.ResponseType responseTypeAll = ConfigParameters.ResponseType.ALL;
        // Response type ALL reads getAllCookieData and any other type reads getCookieData; a
        // cookie store set on the parameters wins over the database's.
        CookieData cookieData = responseTypeAll.equals(responseType) ? configDatabase.getAllCookieData() : configDatabase.getCookieData();
        CookieStore cookieStore = this.parameters.getCookieStore() != null ? this.parameters.getCookieStore() : cookieData.cookieStore;
        // The stored guid is used only when this request has none of its own.
        boolean guidIsEmpty = ConfigUtils.isEmpty(this.guid);
        String storedGuid = cookieData.guid;
        if (guidIsEmpty) {
            this.guid = storedGuid;
        }
        // getRequestReason takes priority and the parameters' reason code is the fallback; the
        // result is written back so the JSON body carries it.
        this.reasonCode = getRequestReason();
        if (ConfigUtils.isEmpty(this.reasonCode)) {
            this.reasonCode = this.parameters.getReasonCode();
        }
        AppLogger.debug("YCONFIG", "reasonCode:" + this.reasonCode);
        this.parameters.setReasonCode(this.reasonCode);
        this.parameters.setGuid(this.guid);
        // With no device id, the parameters are rebuilt from stored cookie data: its device id,
        // its Android id, and an advertising id. The advertising id falls back to the fallback id,
        // then to empty, when a value is empty or the all-zero UUID.
        if (ConfigUtils.isEmpty(this.parameters.getDeviceId())) {
            List<SdkInfo> sdkVersions = this.parameters.getSdkVersions();
            String lastChangeIndex = this.parameters.getLastChangeIndex();
            Hashtable<String, String> customFields = this.parameters.getCustomFields();
            String advertisingId = (ConfigUtils.isEmpty(cookieData.advertisingId) || "00000000-0000-0000-0000-000000000000".equals(cookieData.advertisingId)) ? (ConfigUtils.isEmpty(cookieData.fallbackAdvertisingId) || "00000000-0000-0000-0000-000000000000".equals(cookieData.fallbackAdvertisingId)) ? "" : cookieData.fallbackAdvertisingId : cookieData.advertisingId;
            // For ALL the response-type constructor is used, so the new object has no cookie store
            // or refresh type; otherwise the ASSIGNED constructor carries both over.
            this.parameters = responseTypeAll.equals(responseType) ? new ConfigParameters(this.context, sdkVersions, responseType, cookieData.deviceId, lastChangeIndex, customFields, advertisingId, cookieData.androidId, this.reasonCode) : new ConfigParameters(this.context, sdkVersions, cookieData.deviceId, lastChangeIndex, customFields, advertisingId, cookieData.androidId, cookieStore, refreshType, this.reasonCode);
        }
        // On a mail force refresh each cookie is copied into a new store. Y and T go in unchanged,
        // and BX is renamed to B on the portal domain. Cookies already on that domain or a
        // subdomain go in unchanged, and the rest are recreated there with the same value, secure
        // flag and max age.
        if (RefreshType.MAIL_FORCE_REFRESH.equals(refreshType)) {
            CookieManager cookieManager = new CookieManager();
            CookieStore portalCookieStore = cookieManager.getCookieStore();
            Iterator<HttpCookie> it = cookieStore.getCookies().iterator();
            while (it.hasNext()) {
                HttpCookie next = it.next();
                String name = next.getName();
                String domain = next.getDomain() == null ? "" : next.getDomain();
                if ("Y".equalsIgnoreCase(name) || "T".equalsIgnoreCase(name)) {
                    portalCookieStore.add(null, next);
                } else if ("BX".equals(name)) {
                    portalCookieStore.add(null, ConfigUtils.createCookie("B", next.getValue(), ".portal.example", next.getSecure(), next.getMaxAge()));
                } else if ("portal.example".equalsIgnoreCase(domain) || domain.endsWith(".portal.example")) {
                    portalCookieStore.add(null, next);
                } else {
                    portalCookieStore.add(null, ConfigUtils.createCookie(name, next.getValue(), ".portal.example", next.getSecure(), next.getMaxAge()));
                }
            }
            // The source store object is emptied and replaced, so the steps below see only the
            // moved cookies.
            cookieStore.removeAll();
            cookieStore = portalCookieStore;
        }
        this.cookieHeader = ConfigUtils.buildCookieHeader(cookieStore, uri);
        // The hash of the cookie header is stored only on ordinary refreshes, not on force
        // refreshes.
        if (!RefreshType.MAIL_FORCE_REFRESH.equals(refreshType)) {
            ConfigUtils.storeCookieHash(ConfigUtils.hash(this.cookieHeader), this.context);
        }
        boolean hasYCookie = false;
        boolean hasTCookie = false;
        String storedEtag = "";
        // If several Y cookies exist, the last one decides yCookieId and the ETag lookup.
        for (HttpCookie httpCookie : cookieStore.getCookies()) {
            if (httpCookie.getName().equalsIgnoreCase("Y")) {
                String parsedYCookieId = ConfigUtils.parseYCookie(httpCookie.getValue());
                this.yCookieId = parsedYCookieId;
                storedEtag = storedEtags.optString(ConfigUtils.hash(parsedYCookieId));
                hasYCookie = true;
            }
            if (httpCookie.getName().equalsIgnoreCase("T")) {
                hasTCookie = true;
            }
        }
        // X-YT encodes which cookies were seen: Y only gives 1, T only 2, both 3, neither 0. For
        // example, hasY=false and hasT=true skips the first branch and fails (hasY || !hasT),
        // giving 2.
        String cookiePresence = hasYCookie && !hasTCookie ? "1" : (hasYCookie || !hasTCookie) ? (hasYCookie && hasTCookie) ? "3" : "0" : "2";
        // The default ETag is tried only when no Y cookie id is known, so a Y cookie with no
        // stored ETag sends no If-None-Match.
        if (ConfigUtils.isEmpty(storedEtag) && ConfigUtils.isEmpty(this.yCookieId)) {
            storedEtag = storedEtags.optString("default");
        }
        if (!ConfigUtils.isEmpty(storedEtag)) {
            this.connection.setRequestProperty("If-None-Match", storedEtag);
        }
        this.connection.setRequestProperty("X-YT", cookiePresence);
        this.connection.setRequestProperty("Cookie", this.cookieHeader);
        // Getting the output stream connects, so every request header must already be set above.
        // The writer is closed before the status is read so that the body is flushed.
        OutputStream outputStream = this.connection.getOutputStream();
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        bufferedWriter.write(this.parameters.toJsonString());
        bufferedWriter.close();
        outputStream.close();
        int responseCode = this.connection.getResponseCode();
        this.responseCode = responseCode;
        // Latency spans from before the connection is opened to the status being read, including
        // the time to write the body.
        this.latencyMillis = System.currentTimeMillis() - currentTimeMillis;
        this.requestId = this.connection.getHeaderField("x-request-id");
        this.etag = this.connection.getHeaderField("Etag");
        // Only 200 and 304 pass, and a 304 returns its input stream like a 200. Status, request id
        // and ETag are recorded before this check, so they are set even when it throws.
        if (responseCode != 200 && responseCode != 304) {
            throw new IOException("Server response code is " + responseCode);
        }
        return this.connection.getInputStream();
    }
}

package app.config.yconfig;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.yahoo.android.yconfig.internal.RefreshType;
import com.yahoo.android.yconfig.internal.SdkInfo;

import app.logging.AppLogger;

import java.net.CookieStore;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import config.ConfigStringRes;

import version.VersionComparator;

import util.ConfigUtils;
import util.DeviceTypeUtils;

/**
 * Configuration parameters collection utility.
 * Gathers app information, device info, and user identifiers for sending to configuration servers.
 * 
 * Collects the following parameters:
 * - App information (ID, version, short name)
 * - Device information (type, OS, device identifiers)
 * - Version information (app and OS versions, raw and normalized)
 * - User identifiers (device ID, GUID)
 * - SDK version information
 * - Custom fields
 * - First installation time
 * 
 * {@link #toJsonString()} builds a JSON object with all collected configuration parameters.
 */

public class ConfigParameters {
    /**
     * appId and shortName are static. Only an instance that finds both still null fills them, so
     * values taken from the first context persist for the process.
     */
    private static String shortName;
    private static String appId;
    private final Context context;
    private final List<SdkInfo> sdkVersions;
    private final ResponseType responseType;
    private final String deviceId;
    private final String advertiserId;
    private final String androidId;
    private final String lastChangeIndex;
    private Hashtable<String, String> customFields;
    private String reasonCode;
    /**
     * Only the ten-argument constructor sets refreshType and cookieStore; the response-type
     * constructor leaves both null.
     */
    private RefreshType refreshType;
    private CookieStore cookieStore;
    private String guid;

    /**
     * Creates configuration parameters with a custom cookie store and refresh type,
     * using the ASSIGNED response type.
     * 
     * @param context The Android context
     * @param sdkVersions List of SDK version information
     * @param deviceId The device identifier
     * @param lastChangeIndex The last change index
     * @param customFields Custom fields to include in parameters
     * @param advertiserId The advertiser identifier
     * @param androidId The Android identifier
     * @param cookieStore The cookie store to use
     * @param refreshType The refresh type
     * @param reasonCode The reason code for the request
     */
    public ConfigParameters(final Context context, final List<SdkInfo> sdkVersions, final String deviceId, final String lastChangeIndex, final Hashtable<String, String> customFields, final String advertiserId, final String androidId, final CookieStore cookieStore, final RefreshType refreshType, final String reasonCode) {
        // This constructor always uses ASSIGNED; the other constructor is needed for ALL.
        this(context, sdkVersions, ResponseType.ASSIGNED, deviceId, lastChangeIndex, customFields, advertiserId, androidId, reasonCode);
        this.refreshType = refreshType;
        this.cookieStore = cookieStore;
    }

    /**
     * Creates configuration parameters with a specific response type.
     * 
     * @param context The Android context
     * @param sdkVersions List of SDK version information
     * @param responseType The response type (ASSIGNED or ALL)
     * @param deviceId The device identifier
     * @param lastChangeIndex The last change index
     * @param customFields Custom fields to include in parameters
     * @param advertiserId The advertiser identifier
     * @param androidId The Android identifier
     * @param reasonCode The reason code for the request
     */
    public ConfigParameters(final Context context, final List<SdkInfo> sdkVersions, final ResponseType responseType, final String deviceId, final String lastChangeIndex, final Hashtable<String, String> customFields, final String advertiserId, final String androidId, final String reasonCode) {
        this.context = context;
        this.sdkVersions = sdkVersions;
        this.responseType = responseType;
        this.deviceId = deviceId;
        this.advertiserId = advertiserId;
        this.androidId = androidId;
        this.lastChangeIndex = lastChangeIndex;
        this.customFields = customFields;
        this.reasonCode = reasonCode;
        if (null == ConfigParameters.appId && null == ConfigParameters.shortName) {
            ConfigParameters.appId = this.context.getPackageName();
            ConfigParameters.shortName = this.context.getString(ConfigStringRes.shortName);
        }
    }

    /**
     * Retrieves the first installation time of the application.
     * 
     * @return The installation time in seconds (Unix epoch), or -1 if unknown
     */
    private long firstInstallTime() {
        // -1 marks an unknown time; toJsonString sends the value only when it is positive.
        long n = -1L;
        try {
            final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            if (packageInfo != null) {
                // Milliseconds are truncated to whole seconds, e.g. 12345 ms becomes 12.
                n = packageInfo.firstInstallTime / 1000L;
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            AppLogger.debugWithCause("YCONFIG", "first install time error", ex);
        }
        return n;
    }

    /**
     * Builds a JSON object containing all configuration parameters.
     * This includes app information, device information, versions, SDKs, custom fields,
     * and user identifiers.
     * 
     * @return A JSON string representation of all configuration parameters
     */
    public String toJsonString() {
        // A JSONException stops filling at the failing put. The keys added so far are still
        // returned, so the result is never null.
        final JSONObject paramsJson = new JSONObject();
        try {
            final String appVersion = ConfigUtils.getAppInfo(this.context)[1];
            final String release = Build.VERSION.RELEASE;
            paramsJson.put("responseType", this.responseType.toString());
            paramsJson.put("locale", Locale.getDefault().toString());
            paramsJson.put("appId", ConfigParameters.appId);
            paramsJson.put("shortName", ConfigParameters.shortName);
            paramsJson.put("os", "Android");
            // A version that fails isValid is left out of the normalized fields but still appears
            // raw under debug.
            if (VersionComparator.isValid(appVersion)) {
                paramsJson.put("appVersion", VersionComparator.normalize(VersionComparator.parse(appVersion)));
            }
            if (VersionComparator.isValid(release)) {
                paramsJson.put("osVersion", VersionComparator.normalize(VersionComparator.parse(release)));
            }
            // A non-empty deviceType resource overrides detection. Otherwise TV mode is checked
            // first, then tablet, then smartphone.
            String deviceType = this.context.getString(ConfigStringRes.deviceType);
            if (ConfigUtils.isEmpty(deviceType)) {
                if (((UiModeManager) this.context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    deviceType = "tv";
                }
                else if (DeviceTypeUtils.isTablet(this.context)) {
                    deviceType = "tablet";
                }
                else {
                    deviceType = "smartphone";
                }
            }
            paramsJson.put("deviceType", deviceType);
            // org.json drops a key whose value is null, so a null reason is left out of the body.
            paramsJson.put("reason", this.reasonCode);
            if (!ConfigUtils.isEmpty(this.deviceId)) {
                paramsJson.put("di", this.deviceId);
            }
            if (!ConfigUtils.isEmpty(this.advertiserId)) {
                paramsJson.put("advertiserId", this.advertiserId);
            }
            if (!ConfigUtils.isEmpty(this.androidId)) {
                paramsJson.put("androidId", this.androidId);
            }
            // "0" is treated like an empty index and omitted.
            if (!ConfigUtils.isEmpty(this.lastChangeIndex) && !this.lastChangeIndex.equals("0")) {
                paramsJson.put("lastChangeIndex", this.lastChangeIndex);
            }
            final JSONObject sdksJson = new JSONObject();
            // Each SDK becomes sdks[packageName] = {"version": version}, and a repeated package name
            // overwrites the earlier entry. sdks is sent even when it is empty.
            final List<SdkInfo> sdkVersions = this.sdkVersions;
            if (sdkVersions != null) {
                for (final SdkInfo sdkInfo : sdkVersions) {
                    final JSONObject sdkJson = new JSONObject();
                    sdkJson.put("version", sdkInfo.getVersion());
                    sdksJson.put(sdkInfo.getPackageName(), sdkJson);
                }
            }
            paramsJson.put("sdks", sdksJson);
            final JSONObject customFieldsJson = new JSONObject();
            // Custom fields are copied as is. The install time is added after them as the string
            // _ycfi, so it replaces any custom field of that name. cf is omitted when nothing was
            // added.
            if (this.customFields != null && this.customFields.size() > 0) {
                for (final String fieldName : this.customFields.keySet()) {
                    customFieldsJson.put(fieldName, this.customFields.get(fieldName));
                }
            }
            final long firstInstallTime = this.firstInstallTime();
            if (firstInstallTime > 0L) {
                customFieldsJson.put("_ycfi", String.valueOf(firstInstallTime));
            }
            if (customFieldsJson.length() > 0) {
                paramsJson.put("cf", customFieldsJson);
            }
            final JSONObject debugJson = new JSONObject();
            // debug always carries the raw app and OS versions, including ones that isValid
            // rejected.
            debugJson.put("appVerRaw", appVersion);
            debugJson.put("osVerRaw", release);
            paramsJson.put("debug", debugJson);
            final JSONObject userIdsJson = new JSONObject();
            // A null guid leaves userIds as an empty object, because org.json drops null values.
            userIdsJson.put("GUID", this.guid);
            paramsJson.put("userIds", userIdsJson);
        }
        catch (JSONException ex) {
            com.yahoo.android.yconfig.internal.YConfigManager.incrementErrorCount();
            AppLogger.errorWithCause("YCONFIG", "ParameterProvider error", ex);
        }
        return paramsJson.toString();
    }

    /**
     * Retrieves the cookie store used for this configuration request.
     * 
     * @return The CookieStore containing request cookies
     */
    public CookieStore getCookieStore() {
        return this.cookieStore;
    }

    /**
     * Retrieves the device identifier.
     * 
     * @return The device identifier, or null if not set
     */
    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Retrieves the custom fields to include in the configuration request.
     * 
     * @return A Hashtable of custom field key-value pairs, or null if not set
     */
    public Hashtable<String, String> getCustomFields() {
        return this.customFields;
    }

    /**
     * Retrieves the last change index.
     * 
     * @return The last change index
     */
    public String getLastChangeIndex() {
        return this.lastChangeIndex;
    }

    /**
     * Retrieves the refresh type for this configuration request.
     * 
     * @return The refresh type
     */
    public RefreshType getRefreshType() {
        return this.refreshType;
    }

    /**
     * Retrieves the reason code for this configuration request.
     * 
     * @return The reason code string
     */
    public String getReasonCode() {
        return this.reasonCode;
    }

    /**
     * Retrieves the response type for this configuration request.
     * 
     * @return The ResponseType (ASSIGNED or ALL)
     */
    public ResponseType getResponseType() {
        return this.responseType;
    }

    /**
     * Retrieves the list of SDK versions to include in configuration parameters.
     * 
     * @return List of SDK version information
     */
    public List<SdkInfo> getSdkVersions() {
        return this.sdkVersions;
    }

    /**
     * Sets the GUID for the user.
     * 
     * @param guid The global user identifier
     */
    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * Sets the reason code for the configuration request.
     * @param reasonCode The reason code string
     */
    public void setReasonCode(final String reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * toString returns the lowercase value that is sent as responseType.
     */
    public enum ResponseType {
        ASSIGNED("assigned"),
        ALL("all");


        private final String value;

        ResponseType(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}

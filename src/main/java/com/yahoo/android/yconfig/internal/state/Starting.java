/*
 * First state of a fetch run: it decides whether to fetch now or go straight to Done. It stamps
 * startTime, clears the retry policy and request id, and cancels any scheduled retry, so the run's
 * retries start fresh. SETUP and SETUP_FIRST_LAUNCH fetch only when needsFetch finds a reason,
 * while other refresh types always qualify. Even then, the fetch is skipped when the last fetch
 * for the current guid is within the throttle window.
 */
package com.yahoo.android.yconfig.internal.state;

import cookies.ConfigDatabaseFactory;
import app.telemetry2.CookieData;

import android.content.Context;
import android.net.Uri;

import app.logging.AppLogger;

import com.yahoo.android.yconfig.internal.ConfigMeta;
import com.yahoo.android.yconfig.internal.FetchParams;
import com.yahoo.android.yconfig.internal.RefreshType;
import com.yahoo.android.yconfig.internal.YConfigManager;

import java.net.CookieStore;

import statemachine.State;
import statemachine.StateContext;

import storage.ConfigJsonStore;

import app.config.yconfig.ConfigRequest;

import version.VersionComparator;

import util.ConfigUtils;

public class Starting implements State {
    private CookieData loadCookieData(Context context) {
        return ConfigDatabaseFactory.getDatabase(context).getCookieData();
    }

    private String getCookieHeader(CookieStore store, String currentUrl) {
        return ConfigUtils.getCookieHeader(store, Uri.parse(currentUrl));
    }

    /**
     * The cookie database is read only when no version, locale or interval condition has already
     * returned true.
     */
    private boolean needsFetch(ConfigMeta meta, FetchParams param) {

        if (!ConfigJsonStore.isVersionCheckEnabled()) {
            return true;
        }


        Context context = param.context;
        if (meta.isDebug()) {
            AppLogger.debug("YCONFIG", "Compare version: current=" + meta.getAppVersionCode() + ", recorded=" + meta.getSavedAppVersion());
        }
        // A lower saved app version, any OS version difference or a case-insensitive locale
        // mismatch forces a fetch; a higher saved app version does not.
        if (meta.getSavedAppVersion() < meta.getAppVersionCode() ||
                versionChanged(meta) ||
                !meta.getSavedLocale().equalsIgnoreCase(meta.getLocale())) {
            return true;
        }

        long lastFetch = meta.getLastFetch();
        // E.g. with a 3,600,000 ms interval and a last fetch 7,200,000 ms ago, the difference
        // exceeds the interval and a fetch is needed.
        if (System.currentTimeMillis() - lastFetch > meta.getFetchInterval()) {
            return true;
        }

        // Fetch again when the id in the cookie differs from the device id.
        final ConfigRequest transport = param.transport;

        String currentUrl = transport.getCookieUrl();
        CookieData data = loadCookieData(context);
        String cookieStr = getCookieHeader(data.cookieStore, currentUrl);
        String fetchedId = ConfigUtils.parseCookieValue(cookieStr);
        String currentDb = ConfigUtils.getDeviceId(context);
        if (!currentDb.equals(fetchedId)) {
            return true;
        }

        if (meta.isDebug()) {
            AppLogger.debug("YCONFIG", "It does not meet any criterias for data fetch.");
        }
        return false;
    }

    private boolean versionChanged(ConfigMeta meta) {
        VersionComparator currentVer = VersionComparator.parse(meta.getOsVersion());
        VersionComparator savedVer = VersionComparator.parse(meta.getSavedOsVersion());

        return currentVer.isDifferentFrom(savedVer);
    }

    private boolean isWithinThrottle(FetchParams param) {
        // When the store reports disabled, the throttle is bypassed by returning false.
        if(ConfigJsonStore.isDisabled(param.context)) {
            return false;
        }
        CookieData data = loadCookieData(param.context);
        int retryCount = param.retryCount;
        // The window grows one second per retry. retryCount 3 gives 3000 ms, so a fetch 2000 ms
        // after the last one is throttled; with retryCount 0, nothing is throttled unless the
        // recorded time lies in the future.
        int throttleThreshold = retryCount * 1000;
        String guid = param.transport.getGuid();
        // The guid falls back from the transport to stored cookie data, then to the same
        // placeholder HandlingFetchResult saves.
        guid = ConfigUtils.isNullOrEmpty(guid) ? data.guid : guid;
        guid = ConfigUtils.isNullOrEmpty(guid) ? "LOGGED_OUT_GUID" : guid;
        long lastFetchTime = ConfigJsonStore.getLastFetchTime(guid);

        long currentTime = System.currentTimeMillis();
        long checkRange = currentTime - lastFetchTime;
        if (checkRange < throttleThreshold) {
            return true;
        }

        return false;
    }

    @Override
    public Object handle(final Object input, final StateContext context) {
        if (!(input instanceof FetchParams)) {
            return null;
        }
        FetchParams param = FetchParams.class.cast(input);
        param.startTime = System.currentTimeMillis();
        // A null observer makes WaitingNextRetry start from the first retry action on the next
        // failure.
        param.observer = null;

        ConfigMeta meta = context.getServices().get(ConfigMeta.class);

        meta.cancelRetry();
        // An empty request id makes the first retry suffix "_retry_1".
        param.transport.setRequestId("");

        // && binds tighter than ||, so needsFetch is consulted only for SETUP and
        // SETUP_FIRST_LAUNCH.
        if (!RefreshType.SETUP.equals(param.refreshType) && !RefreshType.SETUP_FIRST_LAUNCH.equals(param.refreshType) || needsFetch(meta, param)) {
            if (!isWithinThrottle(param)) {
                YConfigManager.incrementEventCount();
                context.transitionTo(Fetching.class, param);
                return null;
            }
        }

        context.transitionTo(Done.class, param);
        return null;
    }

    @Override
    public String toString() {
        return "STARTING";
    }
}

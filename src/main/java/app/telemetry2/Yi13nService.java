/*
 * Declares the telemetry service that apps use to log screen views, events, clicks, lifecycle
 * changes and telemetry payloads, to set or remove batch parameters and download attribution, and
 * to track web views. The nested enums supply the strings and codes written for lifecycle events,
 * environments and telemetry types. The two callbacks report a cookie fetch status, or hand over
 * the service together with its CookieData.
 */
package app.telemetry2;

import android.webkit.WebView;

public interface Yi13nService {

    int getFirstVisitTimestamp();

    CookieData getCookieData();

    void setBatchParam(String key, String value);

    void setBatchParam(String key, Integer value);

    void removeBatchParam(String key);

    void setDownloadReferrer(String downloadReferrer);

    void setDownloadDistributor(String downloadDistributor);

    void setDownloadPartner(String downloadPartner);

    /**
     * The listener receives an int cookie fetch status through onCompleted.
     */
    void forceRefreshAsync(CompletionListener listener);

    void logScreenview(
            String screenName, long timestamp, EventParams params, LinkViewList linkViewList);

    /**
     * A shorter overload of logScreenview without a LinkViewList; the overload below also drops
     * the timestamp.
     */
    void logScreenview(String screenName, long timestamp, EventParams params);

    void logScreenview(String screenName, EventParams params);

    void logEvent(long timestamp, String eventName, EventParams params, LinkViewList linkViewList);

    /**
     * Overloads of logEvent that drop the link list and then the timestamp.
     */
    void logEvent(long timestamp, String eventName, EventParams params);

    void logEvent(String eventName, EventParams params);

    void logClick(
            long timestamp,
            EventParams params,
            TelemetryKeyValues keyValues);

    void logLifeCycleEvent(LifeCycleEvent event, EventParams params);

    void trackWebView(WebView view, CompletionListener listener);

    void flush();

    /**
     * TelemetryEvent turns the type's code and this data into JSON.
     */
    void logTelemetry(TelemetryEventType telemetryEventType, String data);

/**
 * toString gives short lowercase names, for example APP_BACKGROUND becomes "app_bg" and
 * APP_INACTIVE becomes "app_inact"; the default branch cannot be reached, because every constant
 * has its own case.
 */
enum LifeCycleEvent {
        APP_START,
        APP_STOP,
        APP_BACKGROUND,
        APP_FOREGROUND,
        APP_ACTIVE,
        APP_INACTIVE;

        @Override
        public String toString() {
            switch(this) {
                case APP_START: return "app_start";
                case APP_STOP: return  "app_stop";
                case APP_BACKGROUND: return "app_bg";
                case APP_FOREGROUND: return "app_fg";
                case APP_ACTIVE: return "app_act";
                case APP_INACTIVE: return "app_inact";
                default: return "";
            }
        }
    }

    /**
     * toString gives the lowercase constant name, for example STAGING becomes "staging".
     */
    enum Environment {
        DEBUG,
        PROD,
        STAGING,
        MANUAL;
        @Override
        public String toString() {
            switch(this) {
                case DEBUG: return "debug";
                case PROD: return "prod";
                case STAGING: return "staging";
                case MANUAL: return "manual";
                default: return "";
            }
        }
    }

    /**
     * Each type carries a fixed code from 1 to 5, which TelemetryEvent writes as "telemtype"; for
     * example, TelemetryEventTypeParse is written as 3.
     */
    enum TelemetryEventType {
        TelemetryEventTypeTimeable(1),
        TelemetryEventTypeNetworkComm(2),
        TelemetryEventTypeParse(3),
        TelemetryEventTypeViewRender(4),
        TelemetryEventTypeImageDownload(5);

        protected final int code;

        TelemetryEventType(int errorCode) {
            this.code = errorCode;
        }

        public int getCode() {
            return code;
        }
    }

    interface CompletionListener {
        void onCompleted(int cookieFetchStatus);
    }
    interface TelemetryCallback {
        void onTelemetry(Yi13nService yi13nManager, CookieData cookies);
    }

}

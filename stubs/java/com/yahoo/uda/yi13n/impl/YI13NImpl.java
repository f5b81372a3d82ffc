// Working replacement of the event-logging SDK (not served). Events are kept in order with the
// batch params in force and sent as a JSON batch by HTTP POST to the collector, whose address is
// the system property "bus.analytics.url" (else the property "collector_url" of the SDK, else the
// production address). A batch is sent when 20 events are waiting, on flush(), and every
// "flushfreq" seconds; a batch that fails stays queued (at most 500 events are kept).
package com.yahoo.uda.yi13n.impl;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.cookies.CookieState;
import app.telemetry2.CookieData;
import app.telemetry2.EventParams;
import app.telemetry2.LinkViewList;
import app.telemetry2.TelemetryKeyValues;
import app.telemetry2.Yi13nService;

import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class YI13NImpl implements Yi13nService {
    private static final String DEFAULT_URL = "https://collector.portal.example/v1/batch";
    private static final int BATCH = 20;
    private static final int MAX_QUEUED = 500;

    private final Executor queue;
    private final Properties properties;
    private final Application application;
    private final Map<String, Object> batchParams = new ConcurrentHashMap<>();
    private final List<JSONObject> pending = new ArrayList<>();
    private final SharedPreferences prefs;
    private volatile CookieData cookieData;

    public YI13NImpl(Executor queue, Object a, Object b, Object c, Object d, Object e, Object f, Object g,
                     Properties properties, Application application) {
        this.queue = queue;
        this.properties = properties == null ? new Properties() : properties;
        this.application = application;
        this.prefs = application.getSharedPreferences("yi13n", Application.MODE_PRIVATE);
        if (prefs.getInt("fvisit", 0) <= 0) {
            prefs.edit().putInt("fvisit", (int) (System.currentTimeMillis() / 1000)).apply();
        }
        long every = parseLong(this.properties.getProperty("flushfreq"), 0);
        if (every > 0) {
            java.util.Timer timer = new java.util.Timer("yi13n-flush", true);
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    flush();
                }
            }, every * 1000, every * 1000);
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String collectorUrl() {
        String url = System.getProperty("bus.analytics.url");
        if (url == null || url.isEmpty()) url = properties.getProperty("collector_url", DEFAULT_URL);
        return url;
    }

    @Override
    public int getFirstVisitTimestamp() {
        return prefs.getInt("fvisit", 0);
    }

    @Override
    public CookieData getCookieData() {
        return cookieData;
    }

    @Override
    public void setBatchParam(String key, String value) {
        if (key == null) return;
        if (value == null) batchParams.remove(key); else batchParams.put(key, value);
    }

    @Override
    public void setBatchParam(String key, Integer value) {
        if (key == null) return;
        if (value == null) batchParams.remove(key); else batchParams.put(key, value);
    }

    @Override
    public void removeBatchParam(String key) {
        if (key != null) batchParams.remove(key);
    }

    @Override
    public void setDownloadReferrer(String downloadReferrer) {
        setBatchParam("_pnr", downloadReferrer);
    }

    @Override
    public void setDownloadDistributor(String downloadDistributor) {
        setBatchParam("_dtr", downloadDistributor);
    }

    @Override
    public void setDownloadPartner(String downloadPartner) {
        setBatchParam("tsrc", downloadPartner);
    }

    /** Loads (or makes, on first use) the browser cookie that identifies this installation. */
    @Override
    public void forceRefreshAsync(final CompletionListener listener) {
        queue.execute(() -> {
            String id = prefs.getString("bcookie", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("bcookie", id).apply();
            }
            HttpCookie cookie = new HttpCookie("B", id);
            cookie.setDomain(".portal.example");
            cookie.setPath("/");
            cookie.setVersion(0);
            CookieState state = new CookieState();
            state.appId = application.getPackageName();
            cookieData = new CookieData(state, cookie);
            if (listener != null) listener.onCompleted(0);
        });
    }

    private void record(String kind, String name, long timestamp, EventParams params, JSONArray links) {
        JSONObject event = new JSONObject();
        try {
            event.put("kind", kind);
            if (name != null) event.put("name", name);
            event.put("ts", timestamp > 0 ? timestamp : System.currentTimeMillis() / 1000);
            event.put("params", params == null ? new JSONObject() : params.toJson());
            if (links != null) event.put("links", links);
            event.put("batch", new JSONObject(batchParams));
        } catch (Exception e) {
            Logger.e("YI13N", "event not recorded", e);
            return;
        }
        boolean full;
        synchronized (pending) {
            pending.add(event);
            while (pending.size() > MAX_QUEUED) pending.remove(0);
            full = pending.size() >= BATCH;
        }
        if (full) flush();
    }

    @Override
    public void logScreenview(String screenName, long timestamp, EventParams params, LinkViewList linkViewList) {
        record("screenview", screenName, timestamp, params, linkViewList == null ? null : linkViewList.toJsonArray());
    }

    @Override
    public void logScreenview(String screenName, long timestamp, EventParams params) {
        record("screenview", screenName, timestamp, params, null);
    }

    @Override
    public void logScreenview(String screenName, EventParams params) {
        record("screenview", screenName, 0, params, null);
    }

    @Override
    public void logEvent(long timestamp, String eventName, EventParams params, LinkViewList linkViewList) {
        record("event", eventName, timestamp, params, linkViewList == null ? null : linkViewList.toJsonArray());
    }

    @Override
    public void logEvent(long timestamp, String eventName, EventParams params) {
        record("event", eventName, timestamp, params, null);
    }

    @Override
    public void logEvent(String eventName, EventParams params) {
        record("event", eventName, 0, params, null);
    }

    @Override
    public void logClick(long timestamp, EventParams params, TelemetryKeyValues keyValues) {
        EventParams all = params == null ? new EventParams() : params;
        if (keyValues != null) {
            for (Map.Entry<String, String> kv : keyValues.getValues().entrySet()) all.addPair(kv.getKey(), kv.getValue());
        }
        record("click", null, timestamp, all, null);
    }

    @Override
    public void logLifeCycleEvent(LifeCycleEvent event, EventParams params) {
        record("lifecycle", event.toString(), 0, params, null);
    }

    /** Hands the installation cookie to the web view's cookie jar. */
    @Override
    public void trackWebView(WebView view, CompletionListener listener) {
        CookieData data = cookieData;
        if (data != null && data.cookie != null) {
            CookieManager.getInstance().setCookie("https://portal.example", data.cookie.toString());
        }
        if (listener != null) listener.onCompleted(data == null ? -1 : 0);
    }

    /** Sends the waiting events on the SDK's queue; on failure they stay for the next flush. */
    @Override
    public void flush() {
        queue.execute(this::send);
    }

    private void send() {
        List<JSONObject> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            batch = new ArrayList<>(pending);
        }
        try {
            JSONObject body = new JSONObject();
            body.put("app", application.getPackageName());
            body.put("events", new JSONArray(batch));
            HttpURLConnection connection = (HttpURLConnection) new URL(collectorUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                synchronized (pending) {
                    pending.subList(0, Math.min(batch.size(), pending.size())).clear();
                }
            }
        } catch (Exception e) {
            Logger.e("YI13N", "batch not sent", e);
        }
    }

    @Override
    public void logTelemetry(TelemetryEventType telemetryEventType, String data) {
        EventParams params = new EventParams().addPair("telemtype", telemetryEventType.getCode()).addPair("data", data);
        record("telemetry", null, 0, params, null);
    }
}

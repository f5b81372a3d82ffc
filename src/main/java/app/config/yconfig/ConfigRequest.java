/*
 * Base for one config fetch: a subclass supplies openStream and disconnect, and run() reads the
 * whole stream as UTF-8 into body or records a ConfigError. The body, JSON, checksum and
 * experiment getters all read the stored body, so they only mean something after run(). Each run
 * clears the previous body and error first, and calls disconnect whatever the outcome.
 */
package app.config.yconfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import config.ConfigError;
import util.ConfigUtils;

/**
 * One config request: run() opens the stream of the subclass, reads the whole body and records the
 * outcome; an I/O failure becomes the error.
 */
public abstract class ConfigRequest {
    /**
     * Empty by default, so the no-content message reads "No content at " with nothing after it
     * when a subclass never sets url.
     */
    protected String url = "";
    protected String guid;
    protected String reasonCode;
    protected String cookieHeader;
    protected String yCookieId;
    protected int responseCode;
    protected long latencyMillis;
    protected String requestId = "";
    protected String etag;
    /**
     * An empty key means none is set: setKey maps null to empty, and getFileName then builds a
     * name from an id instead.
     */
    private String key = "";
    private String body;
    private ConfigError error;

    protected abstract InputStream openStream() throws IOException;

    protected abstract void disconnect();

    public void run() {
        // A second run starts clean, so the previous error or body cannot outlive it.
        error = null;
        body = null;
        try {
            InputStream in = openStream();
            // A null stream counts as an IO error rather than a network one. The body stays null,
            // and the outer finally still calls disconnect.
            if (in == null) {
                error = new ConfigError(ConfigError.ErrorType.IO, "No content at " + url);
                return;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies the stream in 4096-byte chunks until read returns no more bytes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                // The stream is closed before disconnect, because this inner finally runs before
                // the outer one.
                in.close();
            }
        } catch (IOException e) {
            // Failures in openStream, read or close all land here. If close throws after the body
            // was read, the body is kept and an error is set as well.
            error = new ConfigError(ConfigError.ErrorType.NETWORK, e.toString());
        } finally {
            disconnect();
        }
    }

    public ConfigError getError() {
        return error;
    }

    public String getBody() {
        return body;
    }

    public String getResponseBody() {
        return body;
    }

    /**
     * Parses the body again on every call, and, unlike optJson, lets parse errors propagate.
     */
    public JSONObject getJson() throws JSONException {
        return new JSONObject(body);
    }

    public JSONObject getResponseJson() throws JSONException {
        return getJson();
    }

    public int getStatusCode() {
        return responseCode;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    /**
     * Each experiment getter parses the body again. A missing body, invalid JSON or a missing
     * field gives null here and 0 for the time.
     */
    public String getExperimentId() {
        JSONObject json = optJson();
        return json == null ? null : json.optString("experimentId", null);
    }

    public long getExperimentTime() {
        JSONObject json = optJson();
        return json == null ? 0 : json.optLong("experimentTime");
    }

    private JSONObject optJson() {
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The key of the pending cookie store, else one file per cookie id (or guid). */
    public String getFileName() {
        // A key set through setKey takes priority over any id-based name.
        if (!ConfigUtils.isEmpty(key)) {
            return key;
        }
        // Prefers the cookie id, then the guid, then the word default, and names the file
        // "config_" followed by the first 16 characters of that value's hash.
        String id = !ConfigUtils.isEmpty(yCookieId) ? yCookieId : (!ConfigUtils.isEmpty(guid) ? guid : "default");
        return "config_" + ConfigUtils.hash(id).substring(0, 16);
    }

    /**
     * A hash of the body, or null when no body was read.
     */
    public String getChecksum() {
        return body == null ? null : ConfigUtils.hash(body);
    }

    public String getRequestId() {
        // Never returns null: a null set through setRequestId reads back as an empty string.
        return requestId == null ? "" : requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getGuid() {
        return guid;
    }

    public String getYCookieId() {
        return yCookieId;
    }

    public String getEtag() {
        return etag;
    }

    public String getCookieUrl() {
        return url;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }

    protected String getRequestReason() {
        return reasonCode;
    }
}

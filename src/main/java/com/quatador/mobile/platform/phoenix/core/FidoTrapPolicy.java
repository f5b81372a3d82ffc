/*
 * parse turns a JSON body into a read-only list of FidoTrapInfo entries and a check time. It keeps
 * the whole parsed object, so toString gives back JSON ready to store. Each FidoTrapInfo reads its
 * fields from its own JSON object only when asked.
 */
package com.quatador.mobile.platform.phoenix.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The traps the server holds for an account, with the time of the next check. Its JSON form is
 * both what the traps endpoint returns and what the account stores.
 */
class FidoTrapPolicy {
    /**
     * One hour, that is 3,600,000 ms.
     */
    static final long RETRY_DELAY_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final JSONObject json;
    private final List<FidoTrapInfo> traps;
    private final Date checkTime;

    private FidoTrapPolicy(JSONObject json, List<FidoTrapInfo> traps, Date checkTime) {
        this.json = json;
        this.traps = traps;
        this.checkTime = checkTime;
    }

    /**
     * Throws JSONException for a body that is not an object, a traps entry that is not an object
     * or a non-numeric checkTime; a missing traps array gives an empty list.
     */
    static FidoTrapPolicy parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        List<FidoTrapInfo> traps = new ArrayList<>();
        JSONArray array = json.optJSONArray("traps");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                traps.add(new FidoTrapInfo(array.getJSONObject(i)));
            }
        }
        // Without a check time from the server, the next check is one retry delay away.
        long checkTime = json.has("checkTime")
                ? json.getLong("checkTime")
                : System.currentTimeMillis() + RETRY_DELAY_MILLIS;
        // The check time is read as epoch milliseconds, and the list is wrapped so callers cannot
        // change it.
        return new FidoTrapPolicy(json, Collections.unmodifiableList(traps), new Date(checkTime));
    }

    List<FidoTrapInfo> getTraps() {
        return traps;
    }

    Date getCheckTime() {
        return checkTime;
    }

    @Override
    public String toString() {
        // Returns the object as received, including fields this class never reads.
        return json.toString();
    }

    static class FidoTrapInfo {
        private final JSONObject json;

        FidoTrapInfo(JSONObject json) {
            this.json = json;
        }

        String getTitle() {
            // Each getter gives null when its key is absent.
            return json.optString("title", null);
        }

        String getMessage() {
            return json.optString("message", null);
        }

        String getSubtitle() {
            return json.optString("subtitle", null);
        }

        String getButton1Text() {
            return json.optString("button1", null);
        }

        String getButton2Text() {
            return json.optString("button2", null);
        }

        String getUrl() {
            return json.optString("url", null);
        }

        String getTrapType() {
            return json.optString("type", null);
        }
    }
}

/*
 * Keeps a rolling per-account log of auth-notification stats as a JSON object, persisted as a
 * string in two preference stores. The phoenix store is keyed by account key and the package store
 * by user key, and the package store is treated as the source of truth. The constructor resolves
 * the user key and then calls appendStats. appendStats loads the stored JSON, after
 * syncPreferences copies the package value into the phoenix store, appends the new entry and caps
 * the array at ten. Nothing is written until saveStats or recordFailure runs, and recordFailure
 * first tags the newest entry with an error.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.util2.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to append stats json
 */
class AuthNotificationStats {

    Context context;

    // private variables
    private String accountKey;
    private String userKey;
    private JSONObject stats;

    AuthNotificationStats(Context context, String accountKey, StatsEntry entry) {
        this.context = context;
        this.accountKey = accountKey;
        // findAccountByGuid has to return an account here, otherwise getYid throws. userKey must
        // be set before appendStats, because loading syncs from the package store keyed by it.
        AccountSession account = (AccountSession) ((AuthManager) AuthManager.getInstance(context)).findAccountByGuid(accountKey);
        this.userKey = account.getYid();

        appendStats(entry);
    }

    /**
     * Sets "error" on the newest entry only. If stats has no "stats" array, or the array is empty
     * (index -1), the JSONException is logged and nothing changes.
     */
    private void appendError(String error) {
        try {
            JSONArray statsArray = stats.getJSONArray("stats");
            JSONObject lastStats = statsArray.getJSONObject(statsArray.length() - 1);
            lastStats.put("error", error);
        } catch (JSONException je) {
            PhoenixUtils.Logger2.debug("AuthNotificationAck", "Unable to append error " + je.getLocalizedMessage());
        }
    }

    /**
     * The same prefix is used for both stores, e.g. key abc becomes authNotifStats_abc.
     */
    static String statsKey(String key) {
        return "authNotifStats_" + key;
    }

    // Drop the oldest entry and keep the next nine
    static JSONArray trimStats(JSONArray statsArray) throws JSONException {
        JSONArray trimmed = new JSONArray();

        for (int i = 0; i < 9; i++) {
            trimmed.put(statsArray.get(i + 1));
        }

        return trimmed;
    }

    /**
     * Append current entry info from notification request
     *
     * @param entry current stats to record
     */
    void appendStats(StatsEntry entry) {
        // stats is replaced by the stored copy on each call, so entries appended in memory but
        // never saved are lost on the next append.
        stats = loadStats();
        try {
            JSONArray statsArray;
            if (stats.has("stats")) {
                statsArray = stats.getJSONArray("stats");
                // if stats array reaches 10 entries trim off the oldest (head) entry
                // use a drop count to keep track of previously trimmed entries
                if (statsArray.length() >= 10) {
                    statsArray = trimStats(statsArray);
                    int droppedCount = 0;
                    if (stats.has("droppedStats")) {
                        droppedCount = stats.getInt("droppedStats");
                    }
                    // Example: with ten stored entries and droppedStats 3, the head entry is
                    // dropped, droppedStats becomes 4, and the new entry becomes the tenth.
                    stats.put("droppedStats", droppedCount + 1);
                }
            } else {
                statsArray = new JSONArray();
            }

            statsArray.put(entry.toJson());
            // The put is required because trimStats and the new-array branch both produce a
            // different JSONArray from the one held in stats.
            stats.put("stats", statsArray);
        } catch (JSONException je) {
            PhoenixUtils.Logger2.debug("AuthNotificationAck", "Error in appendStats");
        }
    }

    // remove the preferences under account key and user key
    void clearStoredStats() {
        // Without a context neither store can be reached, so the call does nothing.
        if (context == null) {
            return;
        }

        AuthUtils.AppLockPrefs
                .getPhoenixPrefs(context)
                .edit()
                .remove(statsKey(accountKey))
                .apply();

        AuthUtils.AppLockPrefs
                .getPackagePrefs(context)
                .edit()
                .remove(statsKey(userKey))
                .apply();
    }

    String toJsonString() {
        return stats.toString();
    }

    /**
     * loadStats calls this before reading, so the phoenix copy mirrors the package copy. A key
     * missing from the package store is also removed from phoenix, and a differing package value
     * overwrites the phoenix one.
     */
    void syncPreferences() {

        SharedPreferences packagePrefs = AuthUtils.AppLockPrefs.getPackagePrefs(context);
        SharedPreferences phoenixPrefs = AuthUtils.AppLockPrefs.getPhoenixPrefs(context);
        // main source for saving is on package
        if (!packagePrefs.contains(statsKey(userKey))) {
            // If it was removed from package side, make sure to remove the phoenix side too
            if (phoenixPrefs.contains(statsKey(accountKey))) {
                phoenixPrefs.edit().remove(statsKey(accountKey)).apply();
            }
        } else {
            // There is preference on package store, sync it to phoenix
            String newStats = packagePrefs.getString(statsKey(userKey), "");
            String currStats = phoenixPrefs.getString(statsKey(accountKey), "");
            // Writes only when the two values differ, which skips a redundant write.
            if (!newStats.equals(currStats)) {
                // Update account key only to avoid extra write for user key
                AuthUtils.AppLockPrefs.putPhoenixString(context, statsKey(accountKey), newStats);
            }
        }
    }

    /**
     * Labels the newest entry and then persists both stores, so a failed request still records its
     * entry. Codes not listed here, including plain HTTP statuses, fall under network.
     */
    void recordFailure(HttpResponseException e) {
        switch (e.getResponseCode()) {
            case 2200:
                appendError("parse");
                break;
            case 2300:
            case 2303:
                appendError("no_connection");
                break;
            case 2304:
                appendError("timeout");
                break;
            default:
                appendError("network");
                break;
        }
        saveStats();
    }

    void reset() {
        clearStoredStats();
    }

    JSONObject loadStats() {
        syncPreferences();
        // If the stored string is rejected by isNullOrBlankOrNullText, or fails to parse, an empty
        // object is returned, and appendStats then starts a fresh array.
        String statsValue = AuthUtils.AppLockPrefs.getPhoenixString(context, statsKey(accountKey));
        if (!Utils.isNullOrBlankOrNullText(statsValue)) {
            try {
                return new JSONObject(statsValue);
            } catch (JSONException je) {
                PhoenixUtils.Logger2.debug("AuthNotificationAck", "Error parsing JSON stats");
            }
        }

        return new JSONObject();
    }

    // Save to both shared package pref and app specific pref
    void saveStats() {
        // Both stores get the same serialized string. After this, syncPreferences finds the two
        // equal and skips its write.
        if (context == null) {
            return;
        }

        AuthUtils.AppLockPrefs.putPhoenixString(
                context, statsKey(accountKey), toJsonString()
        );

        AuthUtils.AppLockPrefs.putPackageString(
                context, statsKey(userKey), toJsonString()
        );
    }

    // Utility class to help facilitate entry creation
    static class StatsEntry {
        private boolean notif;
        private boolean expired;
        private long timestamp;
        private String network = "";
        /**
         * hasPriority tells an explicitly set priority of 0 apart from the unset default. Only
         * setPriority turns it on.
         */
        private boolean hasPriority = false;
        private int priority;

        StatsEntry setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        StatsEntry setNetwork(String network) {
            this.network = network;
            return this;
        }

        StatsEntry setNotif(boolean notif) {
            this.notif = notif;
            return this;
        }

        StatsEntry setPriority(int priority) {
            this.priority = priority;
            this.hasPriority = true;
            return this;
        }

        StatsEntry setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Serializes to the keys expired, notif, network and ts. notif_priority is added only on
         * Android O or later, and only if setPriority was called.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            json.put("expired", expired);
            json.put("notif", notif);
            json.put("network", network);
            json.put("ts", timestamp);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasPriority) {
                json.put("notif_priority", priority);
            }
            return json;
        }
    }
}

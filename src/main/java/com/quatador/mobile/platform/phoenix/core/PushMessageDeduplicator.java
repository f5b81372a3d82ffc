package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class uses the following SharedPreferences key/data structure to de-duplicate push messages:
 *
 *      filename: "phoenixsdk_push_message_dedup"
 *
 *      "accountsdk_push_message_unique_id_list_0" : json array containing up to 25 previously seen message_id values
 *      "accountsdk_push_message_unique_id_list_1" : json array containing up to 25 previously seen notification_id values
 */

class PushMessageDeduplicator {
    private static final String TAG = "com.quatador.mobile.platform.phoenix.core.u3";

    static final int MESSAGE_ID_INDEX = 0;
    static final int NOTIFICATION_ID_INDEX = 1;

    static final String U_ID_SHARED_PREF_BASE = "accountsdk_push_message_unique_id_list_";
    static final int U_ID_SIZE = 25;

    private SharedPreferences prefs;
    /**
     * Index 0 holds message ids and index 1 notification ids. LinkedHashSet keeps insertion order,
     * so the oldest id comes first and is the one evicted.
     */
    private Set<String>[] idSets;

    static volatile PushMessageDeduplicator instance;

    /**
     * Synchronized so concurrent first calls create a single instance. Only the first caller's
     * context is used to open the prefs.
     */
    static synchronized PushMessageDeduplicator getInstance(Context context) {
        if (PushMessageDeduplicator.instance == null) {
            PushMessageDeduplicator.instance = new PushMessageDeduplicator(context);
        }

        return PushMessageDeduplicator.instance;
    }

    private PushMessageDeduplicator(Context context) {
        this.prefs = context.getSharedPreferences(
                "phoenixsdk_push_message_dedup",
                Context.MODE_PRIVATE);

        this.idSets = new Set[2];

        loadIdSets();
    }

    private void loadIdSets() {
        for (int index : new int[] { MESSAGE_ID_INDEX, NOTIFICATION_ID_INDEX }) {
            // A missing key starts an empty set. Unparseable stored data is logged and replaced by
            // an empty set, which overwrites the stored value on the next addId.
            if (!this.prefs.contains(getPrefKey(index))) {
                this.idSets[index] = new LinkedHashSet<String>(U_ID_SIZE);
            } else {
                try {
                    String serializedIdSet = this.prefs.getString(getPrefKey(index), "[]");
                    JSONArray jsonArray = new JSONArray(serializedIdSet);
                    this.idSets[index] = parseIdSet(jsonArray);
                } catch(JSONException | ClassCastException e) {
                    PhoenixUtils.Logger2.debug(TAG, Log.getStackTraceString(e));
                    this.idSets[index] = new LinkedHashSet<String>(U_ID_SIZE);
                }
            }
        }
    }

    private static LinkedHashSet<String> parseIdSet(JSONArray ids) {
        LinkedHashSet<String> uIdSet = new LinkedHashSet<String>(U_ID_SIZE);

        for (int i = 0; i < ids.length(); i++) {
            // Repeated ids in the stored array collapse into one entry.
            uIdSet.add(ids.optString(i));
        }

        return uIdSet;
    }

    private static JSONArray toJsonArray(Set<String> idSet) {
        JSONArray jsonArray = new JSONArray();
        for (String id : idSet) {
            jsonArray.put(id);
        }
        return jsonArray;
    }

    private void addId(int idSetIndex, String uId) {
        Set<String> uIdSet = getIdSet(idSetIndex);
        // A known id returns without moving it to the newest position or rewriting prefs, so
        // eviction order follows first sighting.
        if (uIdSet.contains(uId)) {
            return;
        }

        // The cap is 25: adding a 26th distinct id drops the oldest one first.
        if (uIdSet.size() == U_ID_SIZE) {
            // Remove the first element (to keep the array size fixed)
            Iterator<String> it = uIdSet.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }

        uIdSet.add(uId);
        JSONArray jsonArray = toJsonArray(uIdSet);
        // Persisted after every new id. apply() writes asynchronously, while the in-memory set is
        // already updated.
        this.prefs.edit().putString(getPrefKey(idSetIndex), jsonArray.toString()).apply();
    }

    private boolean containsId(int idSetIndex, String uId) {
        // An empty id, which optString returns for a missing key, never counts as a duplicate.
        return !uId.isEmpty() && getIdSet(idSetIndex).contains(uId);
    }

    private Set<String> getIdSet(int idSetIndex) {
        return this.idSets[idSetIndex];
    }

    private String getPrefKey(int idSetIndex) {
        return U_ID_SHARED_PREF_BASE + idSetIndex;
    }

    /**
     * pushMessage must be non-null. Messages with no meta object, or with neither id, are not
     * recorded.
     */
    void recordMessage(JSONObject pushMessage) {
        JSONObject metaObj = pushMessage.optJSONObject("meta");
        if (metaObj == null) {
            return;
        }

        // message_id takes priority, so a message carrying both ids is stored only under
        // message_id. A later message with only the same notification_id will not be matched.
        String messageId = metaObj.optString("message_id");
        if (!messageId.isEmpty()) {
            addId(MESSAGE_ID_INDEX, messageId);

            return; // ignore notification_id if message_id is present
        }

        String notificationId = metaObj.optString("notification_id");
        if (!notificationId.isEmpty()) {
            addId(NOTIFICATION_ID_INDEX, notificationId);
        }
    }

    /**
     * Determines whether the provided pushMessage object is a duplicate of a
     * previously seen message.
     *
     * Note: This method will return true if a message with the same message_id OR
     *       notification_id previously exists in the message cache.
     *
     * @param pushMessage A JSONObject representing a push message.
     * @return True if the push message is a duplicate; false otherwise.
     */
    boolean isDuplicate(JSONObject pushMessage) {
        // A null message or one without meta is treated as new rather than as an error.
        if (pushMessage == null) {
            return false;
        }

        JSONObject metaObj = pushMessage.optJSONObject("meta");
        if (metaObj == null) {
            return false;
        }

        return containsId(MESSAGE_ID_INDEX, metaObj.optString("message_id"))
                || containsId(NOTIFICATION_ID_INDEX, metaObj.optString("notification_id"));
    }
}

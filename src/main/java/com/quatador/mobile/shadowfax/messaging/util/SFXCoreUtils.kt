/*
 * Converts a map of strings into a JSONObject, storing each value as a nested array or object when
 * it parses as one, and fetches a Firebase messaging token for a listener.
 * FirebaseTokenAgent.start records the listener and asks FirebaseMessaging for the token
 * asynchronously, receiving the result in its own onComplete. If that call throws, it reads
 * FirebaseInstanceId synchronously instead. Both paths store the token in the public field and end
 * in the shared helper that notifies the listener.
 */
package com.quatador.mobile.shadowfax.messaging.util

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SFXCoreUtils {

    private val TAG = "SFXCoreUtils"

    @Throws(JSONException::class)
    fun convertMapToJson(dataMap: Map<String, String>): JSONObject {
        val dataJSON = JSONObject()
        // Each value is tried as an array first, then as an object, else kept as the raw string;
        // for example "[1,2]" becomes a JSONArray, "{"a":1}" a JSONObject, and "abc" or "42" stays
        // a string.
        for ((key, value) in dataMap) {
            try {
                // Try parsing and recording array
                val jsonArray = JSONArray(value)
                dataJSON.put(key, jsonArray)
            } catch (e1: JSONException) {
                try {
                    // If not array, try parsing and recording JSONObject
                    val jsonObject = JSONObject(value)
                    dataJSON.put(key, jsonObject)
                } catch (e2: JSONException) {
                    // If not object, record as value
                    dataJSON.put(key, value)
                }
            }
        }
        return dataJSON
    }

    class FirebaseTokenAgent: OnCompleteListener<String> {

        /**
         * Interface definition for callback to be invoked when
         * firebase token is completed.
         */
        interface TokenListener {
            /**
             * Called when firebase token is completed.
             *
             * @param token the firebase token
             */
            fun onComplete(token: String)
        }

        private var listener: TokenListener? = null
        var token: String? = null

        internal fun getFirebaseMessagingToken(): Task<String> {
            return FirebaseMessaging.getInstance().token
        }

        fun getTokenFromFirebaseInstanceId(): String? {
            return FirebaseInstanceId.getInstance().token
        }

        /**
         * Implementation of the OnCompleteListener interface
         */
        override fun onComplete(task: Task<String>) {
            token = if (task.isSuccessful) task.result else null
            onComplete(token, listener)
        }

        /**
         * Returns true only when the listener was called; a null or empty token or a missing
         * listener is dropped without notifying anyone, so failures never reach the listener.
         */
        internal fun onComplete(token: String?, listener: TokenListener?): Boolean {
            return if (!token.isNullOrEmpty() && null != listener) {
                listener.onComplete(token)
                true
            } else {
                false
            }
        }

        fun start(listener: TokenListener) {
            this.listener = listener
            try {
                getFirebaseMessagingToken().addOnCompleteListener(this)
            } catch (t: Throwable) {
                Log.w(TAG, "New FirebaseMessaging.getToken() is not available, try old FirebaseInstanceId.getToken() next: $t")
                try {
                    token = getTokenFromFirebaseInstanceId()
                    onComplete(token, listener)
                } catch (t1: Throwable) {
                    Log.w(TAG, "Failed to get Firebase token: $t1")
                }
            }
        }
    }
}

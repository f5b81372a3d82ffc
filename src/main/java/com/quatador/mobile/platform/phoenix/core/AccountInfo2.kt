/*
 * Builds an account record from a login response: fromJson reads auth_info.guid and throws
 * JSONException when either key is missing, and the private setter leaves guid read-only
 * everywhere else.
 */
package com.quatador.mobile.platform.phoenix.core

import org.json.JSONException
import org.json.JSONObject

/**
 * Object containing account information after a successful login
 *
 */
class AccountInfo2 {
    var guid: String? = null
        private set

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(obj: JSONObject): AccountInfo2 {
            return AccountInfo2().apply {
                guid = obj.getJSONObject("auth_info")
                    .getString("guid")
            }
        }
    }
}

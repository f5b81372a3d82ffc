/*
 * Exception for preference failures carrying an ErrorCode; notImplementException marks an
 * unimplemented operation with Unspecified.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

class PreferenceException(message: String, val error: ErrorCode) : Exception(message) {
    companion object {
        fun notImplementException(name: String): PreferenceException =
            PreferenceException("$name is not implemented", ErrorCode.Unspecified)
    }
}

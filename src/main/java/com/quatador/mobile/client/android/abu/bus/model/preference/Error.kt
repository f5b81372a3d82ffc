/*
 * Error body of the preference server, its code read as an ErrorCode.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

data class Error(val error: ErrorBody) {
    data class ErrorBody(val code: ErrorCode, val message: String?)
}

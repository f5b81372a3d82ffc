package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Error body of the loyalty server: {"error": {"message": ..., "code": ...}}.
 */
data class LoyaltyError(val error: ErrorBody? = null) {
    data class ErrorBody(val message: String? = null, val code: Int? = null)
}

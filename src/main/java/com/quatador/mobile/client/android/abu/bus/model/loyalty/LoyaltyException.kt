/*
 * Exception carrying the loyalty server's error message and an optional numeric code.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

class LoyaltyException(val errorMessage: String, val errorCode: Int?) : Exception(errorMessage)

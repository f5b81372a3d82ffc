/*
 * Decodes the JWT payload once at construction and keeps its authCode and state fields. If
 * decoding throws, both getters return null.
 */
package com.quatador.mobile.platform.phoenix.core

internal class IdTokenParser(private val jwt: String) {

    private val authCode: String?
    private val state: String?

    init {
        val payload = try {
            AuthUtils.JwtParser.decodeJwtPayload(jwt)
        } catch (ignored: Exception) {
            null
        }
        authCode = payload?.optString("authCode")
        state = payload?.optString("state")
    }

    fun getAuthCode(): String? {
        return authCode
    }

    fun getState(): String? {
        return state
    }
}

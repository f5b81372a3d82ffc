/*
 * Builds a signed JWT client assertion for token requests and packages it as request parameters.
 * The constructor loads a key pair through KeyStoreUtils and throws if none is found, so every
 * instance holds a signing key. getClientAssertionJwt fills the claims and signs them with the
 * private key. getClientAssertionQueryParamsMap wraps that token together with its assertion type.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.net.Uri
import io.jsonwebtoken.JwtBuilder
import io.jsonwebtoken.Jwts
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.PublicKey
import java.util.Date
import java.util.UUID

internal class ClientAssertion @Throws(IOException::class, GeneralSecurityException::class) constructor(
    private val appContext: Context,
    private val clientId: String
) {

    /**
     * Read once at construction. A null result throws here, so the signing step never has to check
     * for a missing key.
     */
    private val keyPair: KeyPair = KeyStoreUtils.getDcrKeyPair(appContext)
        ?: throw java.lang.IllegalArgumentException("KeyPair data cannot be retrieved")

    fun getClientAssertionJwt(authTokenUri: Uri): String {
        // Audience is the full token endpoint URI, and issuer and subject are both clientId.
        // Issued-at and not-before are the current time, and expiry is five minutes later. Each
        // call gets a new random id, so no two assertions share one. The app_client_id claim comes
        // from ServerConfig, not from the constructor argument.
        val jwsBuilder: JwtBuilder = Jwts.builder().setAudience(authTokenUri.toString())
                .setHeaderParam("typ", "JWT")
                .setIssuer(clientId)
                .setSubject(clientId)
                .setIssuedAt(Date())
                .setNotBefore(Date())
                .setId(UUID.randomUUID().toString())
                .setExpiration(Date(System.currentTimeMillis() + JWT_EXPIRY_IN_MS))
                .claim(APP_CLIENT_ID_CLAIM, ServerConfig(appContext).clientId)
        val guidProvider = GuidProvider(appContext)
        val guid: String? = guidProvider.guid
        // The app_guid claim is added only when the provider returns a non-empty guid. Otherwise
        // the token omits it.
        if (!guid.isNullOrEmpty()) {
            jwsBuilder.claim(APP_GUID, guidProvider.guid)
        }
        return jwsBuilder.signWith(keyPair.private).compact()
    }

    /**
     * Each call signs a fresh token, so the returned map always carries a new id and expiry.
     */
    fun getClientAssertionQueryParamsMap(authTokenUri: Uri): java.util.HashMap<String, String> {
        val ca = getClientAssertionJwt(authTokenUri)
        return hashMapOf(
            CLIENT_ASSERTION_TYPE_KEY to CLIENT_ASSERTION_TYPE_VALUE,
            CLIENT_ASSERTION_KEY to ca
        )
    }

    val publicKey: PublicKey = KeyStoreUtils.getDcrKeyPair(appContext)!!.public

    companion object {
        // 5 minutes, in millis
        private const val JWT_EXPIRY_IN_MS = 300_000
        const val CLIENT_ASSERTION_TYPE_VALUE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
        const val CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type"
        const val CLIENT_ASSERTION_KEY = "client_assertion"
        const val APP_GUID = "app_guid"
        const val APP_CLIENT_ID_CLAIM = "app_client_id"
    }
}

package com.quatador.mobile.platform.phoenix.core

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2
import android.net.Uri
import java.net.URI

/**
 * Http response APIs definitions for GSON to parse into controlled data structure.
 */
internal class ClientRegistrationResponse {
    /**
     * A null or blank value makes dynamicClientRegister treat the registration as failed.
     */
    @a_2
    @c_2("client_id")
    var clientId: String? = null
        /**
         * Setters are private, so values arrive only through deserialization. Any field missing
         * from the response stays null.
         */
        private set

    @a_2
    @c_2("scope")
    var scopes: String? = null
        private set

    @a_2
    @c_2("grant_types")
    var grantTypes: List<String>? = null
        private set

    @a_2
    @c_2("response_types")
    var responseTypes: List<String>? = null
        private set

    @a_2
    @c_2("logo_uri")
    var logoUri: Uri? = null
        private set

    @a_2
    @c_2("subject_type")
    var subjectType: String? = null
        private set

    @a_2
    @c_2("tos_uri")
    var tosUri: URI? = null
        private set

    @a_2
    @c_2("policy_uri")
    var policyUri: URI? = null
        private set

    @a_2
    @c_2("software_statement")
    var softwareStatement: String? = null
        private set

    @a_2
    @c_2("software_version")
    var softwareVersion: String? = null
        private set

    @a_2
    @c_2("software_id")
    var softwareId: String? = null
        private set

    @a_2
    @c_2("redirect_uris")
    var redirectUris: List<URI>? = null
        private set

    @a_2
    @c_2("client_name")
    var clientName: String? = null
        private set

    /**
     * Boxed Long, so an absent value stays null instead of 0.
     */
    @a_2
    @c_2("client_id_issued_at")
    var clientIdIssuedAt: Long? = null
        private set

    @a_2
    @c_2("contacts")
    var contacts: List<String>? = null
        private set

    @a_2
    @c_2("token_endpoint_auth_signing_alg")
    var tokenEndpointAuthSigningAlgorithm: String? = null
        private set

    @a_2
    @c_2("token_endpoint_auth_method")
    var tokenEndpointAuthMethod: String? = null
        private set

    /**
     * Logged as the failure message when clientId is blank. It may itself be null.
     */
    @a_2
    @c_2("error")
    var error: String? = null
        private set
}

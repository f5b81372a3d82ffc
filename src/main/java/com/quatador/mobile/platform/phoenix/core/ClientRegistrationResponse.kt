/*
 * Holds the registration endpoint's JSON reply. Gson fills the nullable fields by reflection, and
 * the private setters keep other code from changing them after parsing. ClientRegistration reads
 * clientId to decide success and error for its failure log.
 */
package com.quatador.mobile.platform.phoenix.core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import android.net.Uri
import java.net.URI

/**
 * Http response APIs definitions for GSON to parse into controlled data structure.
 */
internal class ClientRegistrationResponse {
    /**
     * ClientRegistration treats a null or blank value as a failed registration.
     */
    @Expose
    @SerializedName("client_id")
    var clientId: String? = null
        private set

    @Expose
    @SerializedName("scope")
    var scopes: String? = null
        private set

    @Expose
    @SerializedName("grant_types")
    var grantTypes: List<String>? = null
        private set

    @Expose
    @SerializedName("response_types")
    var responseTypes: List<String>? = null
        private set

    @Expose
    @SerializedName("logo_uri")
    var logoUri: Uri? = null
        private set

    @Expose
    @SerializedName("subject_type")
    var subjectType: String? = null
        private set

    @Expose
    @SerializedName("tos_uri")
    var tosUri: URI? = null
        private set

    @Expose
    @SerializedName("policy_uri")
    var policyUri: URI? = null
        private set

    @Expose
    @SerializedName("software_statement")
    var softwareStatement: String? = null
        private set

    @Expose
    @SerializedName("software_version")
    var softwareVersion: String? = null
        private set

    @Expose
    @SerializedName("software_id")
    var softwareId: String? = null
        private set

    @Expose
    @SerializedName("redirect_uris")
    var redirectUris: List<URI>? = null
        private set

    @Expose
    @SerializedName("client_name")
    var clientName: String? = null
        private set

    /**
     * A boxed Long, so an absent field stays null rather than 0.
     */
    @Expose
    @SerializedName("client_id_issued_at")
    var clientIdIssuedAt: Long? = null
        private set

    @Expose
    @SerializedName("contacts")
    var contacts: List<String>? = null
        private set

    @Expose
    @SerializedName("token_endpoint_auth_signing_alg")
    var tokenEndpointAuthSigningAlgorithm: String? = null
        private set

    @Expose
    @SerializedName("token_endpoint_auth_method")
    var tokenEndpointAuthMethod: String? = null
        private set

    /**
     * Logged as the failure message when clientId is missing.
     */
    @Expose
    @SerializedName("error")
    var error: String? = null
        private set
}

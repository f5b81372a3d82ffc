package com.quatador.mobile.platform.phoenix.core

import com.google.gson.annotations.SerializedName

/**
 * Response object for DCR key rotation
 */
internal data class DCRKeyRotationResponse(@SerializedName("management_access_token") val managementAccessToken: String?)

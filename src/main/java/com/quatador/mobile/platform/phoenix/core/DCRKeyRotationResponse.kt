package com.quatador.mobile.platform.phoenix.core

import com.google.gson.annotations.SerializedName as c_2

/**
 * Response object for DCR key rotation
 */
internal data class DCRKeyRotationResponse(@c_2("management_access_token") val managementAccessToken: String?)

/*
 * Holds terms-of-service data that Gson reads from JSON. Each enum constant is bound to its JSON
 * text through SerializedName. The extension functions in ATOSKt test the status and region fields
 * together.
 */
package com.quatador.mobile.client.android.abu.bus.model.atos

import com.google.gson.annotations.SerializedName

data class ATOS(
    val tos: TOS?,
    val agreeRegion: REGION?,
    val url: String?,
    val version: Int?,
    val title: String?,
    val text: String?,
    val btnMoreText: String?,
    val btnCloseText: String?
){
    enum class TOS {
        @SerializedName("AGREED") AGREED,
        @SerializedName("DISAGREED") DISAGREED,
        @SerializedName("") EMPTY,
        @SerializedName("SUSPENDED") SUSPENDED,
        @SerializedName("UPGRADE") UPGRADE
    }

    enum class REGION {
        @SerializedName("TW") TW,
        @SerializedName("HK") HK,
        @SerializedName("") EMPTY
    }
}

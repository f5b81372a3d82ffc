package com.quatador.mobile.client.android.abu.bus.model.atos

import com.google.gson.annotations.SerializedName as c_2

/**
 * Fields are nullable, and a null tos or agreeRegion is distinct from the EMPTY constants.
 */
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
        @c_2("AGREED") AGREED,
        @c_2("DISAGREED") DISAGREED,
        @c_2("") EMPTY,
        @c_2("SUSPENDED") SUSPENDED,
        @c_2("UPGRADE") UPGRADE
    }

    enum class REGION {
        @c_2("TW") TW,
        @c_2("HK") HK,
        @c_2("") EMPTY
    }
}

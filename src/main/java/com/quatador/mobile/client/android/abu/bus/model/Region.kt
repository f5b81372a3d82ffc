/*
 * Nests nullable region-block fields, so any level can be absent; RegionKt reads block and
 * blockUrl through safe calls.
 */
package com.quatador.mobile.client.android.abu.bus.model

data class Region(val data: Data?) {

    data class Data(val regionBlockCheck: RegionBlockCheck?){

        data class RegionBlockCheck(
            val agent: String?,
            val compliance: String?,
            val country: String?,
            val block: Boolean?,
            val blockUrl: String?,
        )
    }
}

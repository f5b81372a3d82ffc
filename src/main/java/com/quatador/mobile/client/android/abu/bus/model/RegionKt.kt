/*
 * Return the block flag and URL, or null when any level is missing.
 */
@file:JvmName("RegionKt")

package com.quatador.mobile.client.android.abu.bus.model

fun Region.blockInfoUrl() : String? {
    return this.data?.regionBlockCheck?.blockUrl
}

fun Region.getBlockInfo() : Boolean? {
    return this.data?.regionBlockCheck?.block
}

/*
 * Adds ATOS checks that need both the status and the region to match, so a null in either field
 * fails both checks.
 */
@file:JvmName("ATOSKt")

package com.quatador.mobile.client.android.abu.bus.model.atos

fun ATOS.agreed(): Boolean {
    return this.tos == ATOS.TOS.AGREED && this.agreeRegion == ATOS.REGION.TW
}

fun ATOS.isEmpty(): Boolean {
    return this.tos == ATOS.TOS.EMPTY && this.agreeRegion == ATOS.REGION.EMPTY
}

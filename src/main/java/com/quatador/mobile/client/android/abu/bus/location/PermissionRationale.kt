package com.quatador.mobile.client.android.abu.bus.location

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable state of the permission rationale: either a rationale to show or [Skip].
 */
@Parcelize
sealed class PermissionRationale : Parcelable {
    /**
     * Parcelize on each subclass lets either variant be written to a Parcel.
     */
    @Parcelize
    data class Rationale(val title: String, val description: String, val dontAskAgainPrefKey: String) : PermissionRationale()
    @Parcelize
    data object Skip : PermissionRationale()
}

/*
 * Stores and reads an optional LatLng in a Bundle under one private key, through a parcelable
 * delegate that both public functions wrap.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import app.bus.contract.BundleParcelableDelegate

private const val LOCATION_KEY = "bundle_key_location"

private var Bundle.location: LatLng? by BundleParcelableDelegate(LOCATION_KEY)

fun Bundle.readLocation(): LatLng? = location

fun Bundle.writeLocation(location: LatLng?) {
    this.location = location
}

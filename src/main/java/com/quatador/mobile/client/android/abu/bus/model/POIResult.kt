/*
 * Pairs a query string with the places returned for it.
 */
package com.quatador.mobile.client.android.abu.bus.model

data class POIResult(val query : String, val result : List<POIData>)

/*
 * Wraps POI data in list-item variants chosen by the data's type. Each variant supplies its icon
 * resource, and the address text shown depends on the variant. The companion create function maps
 * each type to exactly one subclass.
 */
package com.quatador.mobile.client.android.abu.bus.place

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.model.POIData
import app.resources2.ResourceIds
import resources.StringIds

sealed class PlaceItem {

    abstract class PoiItem(poiData: POIData) : PlaceItem() {
        val poi: POIData = poiData
        val name: String = poiData.name

        abstract val iconRes: Int

        /**
         * A stop shows a fixed string resource instead of its own address, and an address item
         * shows empty text. The else branch is needed because PoiItem is abstract rather than
         * sealed.
         */
        fun getDisplayAddress(context: Context): String {
            return when (this) {
                is Stop -> context.getString(StringIds.stopAddress)

                is POI -> poi.address
                is Address -> ""
                else -> ""
            }
        }

        companion object {
            fun create(poiData: POIData): PoiItem {
                // There is no else branch, so adding a new type fails to compile until it gets a
                // branch here.
                return when (poiData.type) {
                    POIData.Type.TYPE_STOP -> Stop(poiData)
                    POIData.Type.TYPE_POI -> POI(poiData)
                    POIData.Type.TYPE_ADDRESS -> Address(poiData)
                }
            }
        }
    }

    /**
     * Data-class equality and hashing use only the wrapped POI, not the inherited properties.
     */
    data class POI(private val thePOI: POIData) : PoiItem(thePOI) {
        override val iconRes = ResourceIds.placeIcon
    }

    data class Stop(private val thePOI: POIData) : PoiItem(thePOI) {
        override val iconRes = ResourceIds.stopIcon
    }

    data class Address(private val thePOI: POIData) : PoiItem(thePOI) {
        override val iconRes = ResourceIds.placeIcon
    }
}

/*
 * Holds fixed Compose content for the place search screen, where every value is built from
 * hard-coded sample data rather than any input.
 */
package app.bus.place

import B.M_2
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.quatador.mobile.client.android.abu.bus.model.POIData
import com.quatador.mobile.client.android.abu.bus.place.PlaceItem

object PlaceSearchScreenComposables {
    /**
     * Has an `M_2` receiver so it can be passed where a top bar slot expects one, but its body is
     * empty and draws nothing.
     */
    val topBarLambda: @Composable M_2.() -> Unit = {}

    /**
     * Lays out six result cells in one column, covering the TYPE_POI, TYPE_STOP and TYPE_ADDRESS
     * types. Each type is shown twice: first with an empty address, then with a non-empty one.
     * This lets each cell's layout be seen with and without an address line.
     */
    val poiLambda: @Composable () -> Unit = {
        Column {
            // Every cell passes the data through PlaceItem.Poi.from, the same conversion used to
            // turn POIData into a list item.
            showPlaceSearchResultCell(PlaceItem.Poi.from(POIData("name 1", address = "", type = POIData.Type.TYPE_POI)))
            showPlaceSearchResultCell(
                PlaceItem.Poi.from(
                    POIData(
                        "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_POI
                    )
                )
            )
            showPlaceSearchResultCell(PlaceItem.Poi.from(POIData("name 1", address = "", type = POIData.Type.TYPE_STOP)))
            showPlaceSearchResultCell(
                PlaceItem.Poi.from(
                    POIData(
                        name = "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_STOP
                    )
                )
            )
            showPlaceSearchResultCell(PlaceItem.Poi.from(POIData("name 1", address = "", type = POIData.Type.TYPE_ADDRESS)))
            showPlaceSearchResultCell(
                PlaceItem.Poi.from(
                    POIData(
                        name = "name 1",
                        address = "address",
                        type = POIData.Type.TYPE_ADDRESS
                    )
                )
            )
        }
    }
}

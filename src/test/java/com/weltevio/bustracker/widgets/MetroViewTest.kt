/*
 * Tests MetroView with a station XML file and an SVG map, both written to the app's files
 * directory. The view loads both files, selects a station by longitude and latitude, and passes a
 * StopInfo to its listener. nearestLatLng then returns a station position for nearby places and
 * null for far ones.
 */
package com.weltevio.bustracker.widgets

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.model.StopInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TransitServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MetroViewTest {
    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun server() {
            TransitServer.url
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Writes text to the named file under filesDir and returns that File, so it can be handed
     * straight to loadData.
     */
    private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    @Test
    fun mapCirclesBindStationsByEscapedNameAndOnlyNearbyPlacesFindAStation() {
        val stations = file("tpe_metros.xml", """<stations>
            <station id="BL12" zh="台北車站" en="Taipei Main" lon="121.517" lat="25.0478" datas="BL12,0,0,0,0;BL13,20,10,3,5"/>
            <station id="BL11" zh="西門/Ximen" en="Ximen" lon="121.508" lat="25.0421" datas="BL11,0,0,0,0"/>
            </stations>""")
        val map = file("tpe_metros.svg", """<svg xmlns="http://www.w3.org/2000/svg" width="200" height="100" viewBox="0 0 200 100">
            <g id="中文"><circle id="_台北車站" cx="50" cy="40" r="10"/><circle id="_西門_x2F_Ximen" cx="150" cy="60" r="12"/></g>
            </svg>""")
        val view = MetroView(app)
        var selected: StopInfo? = null
        view.setListener { selected = it }
        view.loadData(stations, map)

        // These are exactly the Ximen station's coordinates, so BL11 must be picked.
        view.selectStationAt(121.508, 25.0421)
        assertEquals("BL11", selected?.stopId)
        // The expected 150 and 60 equal the cx and cy of the Ximen circle.
        assertEquals(150f, selected!!.minDistance)
        assertEquals(60f, selected!!.minDuration)
        assertEquals(7f, selected!!.ratio)

        // A point close to Taipei Main gives back that station's longitude. A point far from both
        // stations gives null.
        assertEquals(121.517, view.nearestLatLng(121.52, 25.05)!!.longitude, 1e-9)
        assertNull(view.nearestLatLng(120.3, 22.6))
    }
}

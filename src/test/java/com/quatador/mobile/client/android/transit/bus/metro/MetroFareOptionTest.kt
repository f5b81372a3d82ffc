/*
 * Checks MetroFareOption on its own. Creating it from a line and a saved fare name restores the
 * selected tab and maps the choice to a display payload. Unknown names and out-of-range positions
 * fall back to full fare at index 0.
 */
package com.quatador.mobile.client.android.transit.bus.metro

import org.junit.Assert.assertEquals
import org.junit.Test

class MetroFareOptionTest {

    @Test
    fun savedChoiceIsRestoredPerLineAndUnknownOnesFallBackToFullFare() {
        val taipei = MetroFareOption.create(MetroLine.TAIPEI, "TicketPriceHalf")
        assertEquals(1, taipei.getSelectedIndex())
        assertEquals(MetroFareOption.DisplayPayload("mrt_tpe_display", "discount"), taipei.displayPayload)

        // NoSuchFare is not a known name, so the option starts on TicketPriceFull; selecting index
        // 1 on Kaohsiung then gives the easycard display type.
        val kaohsiung = MetroFareOption.create(MetroLine.KAOHSIUNG, "NoSuchFare")
        assertEquals("TicketPriceFull", kaohsiung.getSelectedName())
        kaohsiung.selectIndex(1)
        assertEquals("easycard", kaohsiung.displayPayload.displayType)

        // Taichung has no card fare, so half fare is the second tab.
        assertEquals(1, MetroFareOption.create(MetroLine.TAICHUNG, "TicketPriceHalf").getSelectedIndex())

        // A line without fares of its own uses Taipei's.
        assertEquals(MetroLine.TAIPEI, MetroFareOption.create(MetroLine.TAOYUAN_AIRPORT, "TransitTime").metro)

        val ankeng = MetroFareOption.create(MetroLine.ANKENG_LRT, "TicketPriceHalf")
        assertEquals(MetroFareOption.DisplayPayload("mrt_aklrt_display", "discount"), ankeng.displayPayload)
    }

    @Test
    fun positionOutsideTheTabsSelectsTheDefaultFare() {
        val taipei = MetroFareOption.create(MetroLine.TAIPEI, "TransitTime")
        // Both -1 and 9 lie outside the tabs, and each one resets the option to full fare at index
        // 0.
        taipei.selectIndex(-1)
        assertEquals("TicketPriceFull", taipei.getSelectedName())
        taipei.selectIndex(9)
        assertEquals(0, taipei.getSelectedIndex())
    }
}

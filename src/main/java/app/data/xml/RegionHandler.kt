/*
 * Builds a list of TripRegion from `<region>` elements, each holding the TripLine entries of its
 * nested `<line>` elements. A `<region>` start stores its ID and name and opens a fresh line list.
 * Each `<line>` start appends to that list, and the `<region>` end turns the pending values into a
 * region and resets them to null. `startDocument` must run before any element, because it creates
 * the list of results.
 */
package app.data.xml

import app.model.TripLine
import app.model.TripRegion
import app.util3.getAttributeOrDefault
import app.util3.getIntAttributeOrDefault
import kotlinx.collections.immutable.toImmutableList
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class RegionHandler : DefaultHandler() {
    /**
     * Created in `startDocument`, so reading `regions` before parsing starts throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _regions: MutableList<TripRegion>

    /**
     * These are null outside a `<region>` element.
     */
    private var regionId: String? = null
    private var regionName: String? = null
    private var lines: MutableList<TripLine>? = null

    /**
     * Returns a copy, so callers never see later additions.
     */
    val regions: List<TripRegion>
        get() = _regions.toList()

    override fun startDocument() {
        _regions = ArrayList()
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        when (qName) {
            "region" -> {
                regionId = getAttributeOrDefault(attributes, "id", "")
                regionName = getAttributeOrDefault(attributes, "nm", "")
                lines = ArrayList()
            }

            "line" -> {
                // A `<line>` outside any `<region>` is dropped, because `lines` is null there.
                lines?.add(
                    TripLine(
                        id = getAttributeOrDefault(attributes, "id", ""),
                        name = getAttributeOrDefault(attributes, "nm", ""),
                        description = getAttributeOrDefault(attributes, "desc", ""),
                        cities = getAttributeOrDefault(attributes, "ct", "").split(",").toImmutableList(),
                        routeKey = getIntAttributeOrDefault(attributes, "rk", -1),
                        ticketUrl = getAttributeOrDefault(attributes, "ticket", ""),
                        timeUrl = getAttributeOrDefault(attributes, "time", ""),
                        webUrl = getAttributeOrDefault(attributes, "web", "")
                    )
                )
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (qName == "region") {
            // The `orEmpty` calls let a `<region>` end without a matching start produce a region
            // with empty fields.
            val region = TripRegion(
                id = regionId.orEmpty(),
                name = regionName.orEmpty(),
                lines = lines.orEmpty().toImmutableList()
            )
            _regions.add(region)
            // Resetting to null stops lines that come after this region from being added to it.
            regionId = null
            regionName = null
            lines = null
        }
    }
}

/*
 * Lists the selectable colors in a fixed order, each pairing a string resource id for its label
 * with two hex color strings.
 */
package app.settings.colors

import app.resources2.ResourceIds2

internal object ColorOptions {

    /**
     * name is a string resource id, not text; both colors are #RRGGBB strings that callers must
     * parse.
     */
    data class ColorOptionItem(val name: Int, val colorDark: String, val colorLight: String)

    /**
     * In each entry colorDark is the deeper shade, e.g. #E65100 against #FB8C00 for the orange
     * entry.
     */
    val colorOptions = listOf(
        ColorOptionItem(ResourceIds2.bus_color_orange, "#E65100", "#FB8C00"),
        ColorOptionItem(ResourceIds2.bus_color_red, "#B71C1C", "#E53935"),
        ColorOptionItem(ResourceIds2.bus_color_cyan, "#006064", "#00ACC1"),
        ColorOptionItem(ResourceIds2.bus_color_purple, "#4A148C", "#8E24AA"),
        ColorOptionItem(ResourceIds2.bus_color_blue, "#0D47A1", "#1E88E5"),
        ColorOptionItem(ResourceIds2.bus_color_green, "#1B5E20", "#43A047"),
        ColorOptionItem(ResourceIds2.bus_color_black, "#212121", "#757575"),
    )
}

/*
 * Collects header, empty and footer resource ids; the header reuses the labelHeader id that
 * ItemLabelIds uses for its subtitle.
 */
package app.bus.input

import app.resources2.ResourceIds
import app.resources2.ResourceIds2

object SecondaryLabelIds {
    val headerResId = ResourceIds.labelHeader
    val emptyResId = ResourceIds2.secondaryEmpty
    val footerResId = ResourceIds2.secondaryFooter
}

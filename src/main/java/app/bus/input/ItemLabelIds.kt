/*
 * Collects resource ids for item labels; the subtitle shares ResourceIds.labelHeader with
 * SecondaryLabelIds.headerResId.
 */
package app.bus.input

import app.resources2.ResourceIds
import app.resources2.ResourceIds2

object ItemLabelIds {
    val titleResId = ResourceIds2.itemTitle
    val subtitleResId = ResourceIds.labelHeader
    val hintResId = ResourceIds2.itemHint
    val countResId = ResourceIds2.itemCount
}

/*
 * Stacks two content slots in a box whose height is the incoming maximum height. The banner slot
 * is measured first, so the first slot gets only the height that is left, and the banner is pinned
 * to the bottom edge.
 */
package app.ui2

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Fills the maximum height: the content is placed at the top with the remaining height,
 * the banner, if present, at the bottom.
 */
internal object BannerColumnMeasurePolicy : MultiContentMeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        // When the second slot is absent, the banner height and width both count as 0.
        val bannerPlaceable = measurables.getOrNull(1)?.get(0)?.measure(constraints.copy(minHeight = 0))
        val bannerHeight: Int = bannerPlaceable?.height ?: 0
        val bannerWidth: Int = bannerPlaceable?.width ?: 0
        // For example, maxHeight 800 with a 50 px banner limits the content to 750, and minHeight
        // is capped at 750 as well.
        val contentPlaceable = measurables[0].first().measure(
            constraints.copy(
                minHeight = constraints.minHeight.coerceAtMost(constraints.maxHeight - bannerHeight),
                maxHeight = constraints.maxHeight - bannerHeight
            )
        )
        // The width is the wider of the content and the banner.
        return layout(contentPlaceable.width.coerceAtLeast(bannerWidth), constraints.maxHeight) {
            contentPlaceable.place(0, 0)
            bannerPlaceable?.place(0, constraints.maxHeight - bannerHeight)
        }
    }
}

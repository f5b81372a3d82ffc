/*
 * Draws a breaking-news strip: a box whose background is a path rounded only on its left corners,
 * holding a ViewFlipper that shows one item of the list at a time as a clickable row with a
 * colored tag and a one-line title. The background color depends only on whether the list is
 * empty. The tag text, tag color and click label each come from a when over the two
 * BreakingNewsItem subtypes, and a click passes the shown item to onItemClick.
 */
package app.breakingnews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.R
import app.news.BreakingNewsItem
import app.collections.ItemList
import app.settings.SettingsHelper
import app.util3.toPx
import app.bus.input.ViewFlipper

@Composable
fun BreakingNewsFlipper(
    modifier: Modifier = Modifier,
    items: ItemList<BreakingNewsItem>,
    onItemClick: (BreakingNewsItem) -> Unit,
) {
    val context = LocalContext.current
    // remember without keys reads appColorDark on the first composition only, so later
    // recompositions reuse that Int instead of creating a new SettingsHelper.
    val scrollingBreakingColor = remember { SettingsHelper(context).appColorDark }

    // An empty list gets the bus site color, any other list the breaking text color; getColor
    // returns an ARGB Int, which is wrapped in Color when drawn.
    val backGrndColor = if (items.isEmpty()) {
        ContextCompat.getColor(context, R.color.ssnt_fk_sitecolor_bus)
    } else {
        ContextCompat.getColor(context, R.color.ssnt_fk_breakingnewscolor_text)
    }

    // CornerRadius measures in pixels, so the dimension is turned into a pixel value before the
    // draw block uses it.
    val radius = dimensionResource(R.dimen.bg_corner_radius).toPx()

    Box(
        modifier = modifier
            .drawWithCache {
                // onDrawBehind paints before the box's content, so the flipper rows appear on top
                // of this shape.
                onDrawBehind {
                    // background rounded on the left corners only
                    val cornerRadius = CornerRadius(radius)
                    val breakingGridPath = Path()
                    // The rect covers the box's full current size, so a 300x40 px box gives a
                    // 300x40 px path; only topLeft and bottomLeft are set, so the right corners
                    // stay square.
                    breakingGridPath.addRoundRect(
                        RoundRect(
                            rect = Rect(Offset(0f, 0f), size),
                            topLeft = cornerRadius,
                            bottomLeft = cornerRadius
                        )
                    )

                    drawPath(breakingGridPath, Color(backGrndColor))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The trailing lambda receives one BreakingNewsItem as it, and every helper below reads
        // that same item.
        ViewFlipper(
            items = items,
            modifier = Modifier.align(Alignment.Center).wrapContentSize(),
        ) {

            // The whole row is the click target, and the label that accessibility services
            // announce for the click comes from breakingNewsItemA11YTag.
            Row(
                modifier = Modifier.clickable(
                    onClickLabel = breakingNewsItemA11YTag(it),
                    onClick = { onItemClick(it) }
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // tag
                Text(
                    text = breakingNewsItemTag(it),
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .background(
                            color = breakingNewsItemTagColor(it, scrollingBreakingColor),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(8.dp, 4.dp),
                    color = Color.White,
                    fontSize = MaterialTheme.typography.labelMedium.fontSize,
                    lineHeight = MaterialTheme.typography.labelMedium.lineHeight
                )

                //Text View
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .padding(start = 8.dp, end = 16.dp)
                        .fillMaxWidth()
                        .height(40.dp)
                ) {
                    // One line with an ellipsis keeps a long title inside the fixed 40dp-high box.
                    Text(
                        text = it.title,
                        color = MaterialTheme.colorScheme.onSecondary,
                        maxLines = 1,
                        fontSize = MaterialTheme.typography.titleMedium.fontSize,
                        lineHeight = MaterialTheme.typography.titleMedium.lineHeight,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Formats text_linkmodule_a11y with two arguments, the subtype's label string and the item title;
 * bus items use news_breakingsite here but news_breakingsite_tag as their visible tag.
 */
@Composable
private fun breakingNewsItemA11YTag(item: BreakingNewsItem) =
    stringResource(
        R.string.text_linkmodule_a11y,
        stringResource(when (item) {
            is BreakingNewsItem.BusBreakingItem -> R.string.news_breakingsite
            is BreakingNewsItem.HLBreakingItem -> R.string.text_breaking_tag
        }),
        item.title
    )

/**
 * HL items show text_breaking_tag, the same string that starts their click label.
 */
@Composable
private fun breakingNewsItemTag(item: BreakingNewsItem) =
    stringResource(
        when (item) {
            is BreakingNewsItem.BusBreakingItem -> R.string.news_breakingsite_tag
            is BreakingNewsItem.HLBreakingItem -> R.string.text_breaking_tag
        }
    )

/**
 * Bus tags use the theme's secondary color, while HL tags use the app color that
 * BreakingNewsFlipper reads once and passes in.
 */
@Composable
private fun breakingNewsItemTagColor(
    item: BreakingNewsItem,
    scrollingBreakingColor: Int
): Color =
    when (item) {
        is BreakingNewsItem.BusBreakingItem -> MaterialTheme.colorScheme.secondary
        is BreakingNewsItem.HLBreakingItem -> Color(scrollingBreakingColor)
    }

/*
 * Renders a horizontally scrolling row of promotion cards, with a loading state while the list is
 * null. DashboardWidgetCards picks the layout from the list size and hands each promotion to
 * WidgetCard. WidgetCard turns the promotion subtype into titles, a cover URL and a composable for
 * the cover slot. It then fills a clickable bordered container with a leading image and two text
 * lines. Any value left null becomes a grey placeholder shape, so the loading card and a filled
 * card share one layout.
 */
package dashboard.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.imageloader.CropCircleBorderTransform
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.util3.toPx
import app.bus.ui.tagText as LabelText
import bus.theme.LocalDimens
import bus.theme.LocalColorScheme as localColorScheme
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion
import kotlinx.collections.immutable.ImmutableList

/**
 * Chooses the layout by list state. Null shows one placeholder card. An empty list matches no
 * branch, so the row has no children. One item gets a full-width card with looping text. Two or
 * more items get cards at least WIDGET_CARD_WIDTH wide, separated by card_spacing.
 */
@Composable
fun DashboardWidgetCards(
    modifier: Modifier = Modifier,
    promotions: ImmutableList<DashboardPromotion>?,
    onPromotionItemClicked: (DashboardPromotion) -> Unit
) {
    // The padding comes after horizontalScroll, so it is applied to the scrolled content and moves
    // with the cards instead of staying fixed at the row edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = dimensionResource(DimenRes.cards_horizontal_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        when {
            // While the list is null, display the loading card
            promotions == null -> {
                WidgetCard(
                    modifier = modifier.fillMaxWidth(),
                    promotion = null,
                    onPromotionClick = onPromotionItemClicked
                )
            }

            promotions.isNotEmpty() -> {
                // A single card passes isLoopingText = true. This removes the text width caps in
                // WidgetTitleText and WidgetDescriptionText and lets a null description fill the
                // width.
                if (promotions.size == 1) {
                    WidgetCard(
                        modifier = modifier.fillMaxWidth(),
                        promotion = promotions[0],
                        isLoopingText = true,
                        onPromotionClick = onPromotionItemClicked
                    )
                } else {
                    // Only the last card gets no end padding. With three items, indexes 0 and 1
                    // get card_spacing and index 2 gets 0.dp, so there is no trailing gap after
                    // the last card.
                    promotions.forEachIndexed { index, item ->
                        val padding =
                            if (index == promotions.size - 1) 0.dp else dimensionResource(DimenRes.card_spacing)
                        WidgetCard(
                            modifier = Modifier
                                .padding(end = padding)
                                .widthIn(min = WIDGET_CARD_WIDTH),
                            promotion = item,
                            onPromotionClick = onPromotionItemClicked
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a promotion, or null for the loading card, to the four values the card layout needs. Passes
 * no promotion data further down.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
private fun WidgetCard(
    modifier: Modifier = Modifier,
    promotion: DashboardPromotion?,
    isLoopingText: Boolean = false,
    onPromotionClick: (DashboardPromotion) -> Unit
) {
    // These vals are declared without values. Each branch of the following when must assign all
    // four exactly once. The branches for Normal, Podcast and null must cover every case, or the
    // vals would not be definitely assigned.
    val primaryTitle: String?
    val secondaryTitle: String?
    val coverUrl: String?
    val bottomContent: (@Composable BoxScope.(String?) -> Unit)?
    when (promotion) {
        is DashboardPromotion.Normal -> {
            primaryTitle = promotion.title
            secondaryTitle = promotion.description
            coverUrl = promotion.icon
            bottomContent = { url ->
                GlideImage(model = url, contentDescription = null)
            }
        }

        is DashboardPromotion.Podcast -> {
            // The colour and the pixel width are resolved here in composition because
            // LocalContext.current cannot be read inside the non-composable
            // requestBuilderTransform lambda. The 2.dp width is converted with toPx before
            // CropCircleBorderTransform captures it.
            val borderColor = ContextCompat.getColor(LocalContext.current, ColorResources.podcast_cover_border)
            val borderWidth = 2.dp.toPx()
            primaryTitle = promotion.title
            // The artist name is inserted into the podcast_artist_format string resource instead
            // of being shown raw.
            secondaryTitle = stringResource(ResourceIds2.podcast_artist_format, promotion.artistName)
            coverUrl = promotion.coverUrl
            bottomContent = { url ->
                Box {
                    // The same cover_placeholder drawable is shown while loading and after a
                    // failed load. Successful loads are cropped to a circle with the border
                    // computed above.
                    GlideImage(
                        model = url,
                        contentDescription = null,
                        loading = placeholder(ResourceIds.cover_placeholder),
                        failure = placeholder(ResourceIds.cover_placeholder),
                        requestBuilderTransform = { requestBuilder ->
                            requestBuilder.transform(
                                CropCircleBorderTransform(
                                    borderColor = borderColor,
                                    borderWidth = borderWidth
                                )
                            )
                        }
                    )
                    // The badge sits at the bottom centre of the 40dp leading box, drawn over the
                    // lower part of the circular cover.
                    LabelText(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        shape = RectangleShape,
                        textSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        horizontalPadding = 3.dp,
                        verticalPadding = 0.dp,
                        text = stringResource(ResourceIds2.podcast_badge)
                    )
                }
            }
        }

        // In the loading state every text is null, which WidgetText turns into bars. bottomContent
        // is null, so the leading box only paints its background.
        null -> {
            primaryTitle = null
            secondaryTitle = null
            coverUrl = null
            bottomContent = null
        }
    }
    val placeholderColor =
        Color(ContextCompat.getColor(LocalContext.current, ColorResources.image_placeholder_background))
    // The click handler forwards only a non-null promotion, so tapping the loading card does
    // nothing.
    WidgetCardContainer(
        modifier = modifier,
        onClick = { promotion?.let { onPromotionClick(it) } },
        content = {
            WidgetLeadingImage(
                coverUrl = coverUrl,
                backgroundColor = placeholderColor,
                bottomContent = bottomContent
            )
            Column {
                WidgetText(
                    text = primaryTitle,
                    isTitle = true,
                    isLoopingText = isLoopingText,
                    placeholderColor = placeholderColor
                )
                WidgetText(
                    text = secondaryTitle,
                    isTitle = false,
                    isLoopingText = isLoopingText,
                    placeholderColor = placeholderColor
                )
            }
        }
    )
}

@Composable
private fun WidgetCardContainer(
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // The card gets a white container and a 1dp border in the card_border resource colour. The
    // click area covers the whole card.
    Card(
        modifier = modifier
            .wrapContentSize()
            .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(ContextCompat.getColor(LocalContext.current, ColorResources.card_border))),
    ) {
        // Lays out the leading image and the text column side by side, centred vertically.
        Row(verticalAlignment = Alignment.CenterVertically) {
            content()
        }
    }
}

@Composable
private fun WidgetText(
    text: String?,
    isTitle: Boolean,
    isLoopingText: Boolean,
    placeholderColor: Color
) {
    // Title and description share start padding of 8dp and end padding of 16dp. The title uses a
    // fixed 12dp top padding. The description's top padding is 10dp when it is a placeholder and
    // description_top_padding otherwise, and it adds 12dp bottom padding below the card content.
    var textModifier = if (isTitle) {
        Modifier
            .padding(
                start = 8.dp,
                top = 12.dp,
                end = WIDGET_TEXT_END_PADDING
            )
            .fillMaxWidth()
    } else {
        Modifier
            .padding(
                start = 8.dp,
                top = if (text == null) WIDGET_TOP_PADDING_FOR_NULL else dimensionResource(DimenRes.description_top_padding),
                bottom = WIDGET_BOTTOM_PADDING,
                end = WIDGET_TEXT_END_PADDING
            )
            .then(
                if (text == null && !isLoopingText) {
                    // In multi-card lists an empty description becomes a fixed 85dp bar, shorter
                    // than the title bar. A looping single card fills the width instead.
                    Modifier.width(WIDGET_TEXT_NULL_WIDTH)
                } else {
                    Modifier.fillMaxWidth()
                }
            )
    }
    // Without text a rounded placeholder bar is shown instead
    textModifier = textModifier.then(
        if (text == null) {
            // Because padding comes earlier in the chain, the background is drawn only inside the
            // padded area. This gives a 16dp-high rounded bar inset from the card edges.
            Modifier
                .background(placeholderColor, RoundedCornerShape(8.dp))
                .height(16.dp)
        } else {
            Modifier.wrapContentHeight()
        }
    )
    // The Box keeps the size set by textModifier even when it has no child, which is what makes
    // the placeholder bar visible.
    Box(modifier = textModifier) {
        if (text != null) {
            if (isTitle) {
                WidgetTitleText(
                    modifier = Modifier,
                    isLoopingTitle = isLoopingText,
                    text = text
                )
            } else {
                WidgetDescriptionText(
                    modifier = Modifier,
                    isLoopingTitle = isLoopingText,
                    text = text
                )
            }
        }
    }
}

/**
 * Draws a 40dp square after 22dp of start padding. drawBehind follows size, so the placeholder
 * colour fills only the square and not the padding.
 */
@Composable
private fun WidgetLeadingImage(
    coverUrl: String?,
    backgroundColor: Color,
    bottomContent: (@Composable BoxScope.(String?) -> Unit)?
) {
    Box(
        modifier = Modifier
            .padding(start = WIDGET_ICON_HORIZONTAL_PADDING)
            .size(WIDGET_ICON_SIZE_SMALL)
            .drawBehind {
                // Only the placeholder state (no cover URL) draws the background color; otherwise the image on top covers it.
                if (coverUrl.isNullOrEmpty()) {
                    drawRect(color = backgroundColor, size = size)
                }
            }
    ) {
        // bottomContent is invoked with this BoxScope as receiver, which lets the podcast badge
        // use align. A null bottomContent leaves only the painted background.
        bottomContent?.invoke(this, coverUrl)
    }
}

/**
 * Capped at text_max_width unless looping. basicMarquee is applied in both cases with effectively
 * endless iterations, so a title scrolls only when it is wider than its available space.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WidgetTitleText(
    modifier: Modifier = Modifier, isLoopingTitle: Boolean, text: String
) {
    Text(
        text = text,
        modifier = modifier
            .then(
                if (isLoopingTitle) Modifier
                else Modifier.widthIn(max = dimensionResource(DimenRes.text_max_width))
            )
            .basicMarquee(iterations = Int.MAX_VALUE),
        maxLines = 1,
        style = LocalDimens.current.body.copy(
            color = localColorScheme.current.textPrimary,
            fontSize = WIDGET_CARD_TITLE_SIZE_BIG,
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * Unlike the title, the description never scrolls. Text that overflows its single line is cut with
 * an ellipsis.
 */
@Composable
private fun WidgetDescriptionText(
    modifier: Modifier = Modifier, isLoopingTitle: Boolean, text: String
) {
    Text(
        text = text,
        modifier = modifier
            .then(
                if (isLoopingTitle) Modifier
                else Modifier.widthIn(max = dimensionResource(DimenRes.text_max_width))
            ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = LocalDimens.current.body.copy(
            color = localColorScheme.current.textSecondary,
            fontSize = WIDGET_CARD_DESCRIPTION_SIZE_BIG
        )
    )
}

private val WIDGET_BOTTOM_PADDING = 12.dp
/**
 * Width of the description placeholder bar in the loading card when text is not looping.
 */
private val WIDGET_TEXT_NULL_WIDTH = 85.dp
/**
 * Top padding used only for the description placeholder bar, replacing description_top_padding.
 */
private val WIDGET_TOP_PADDING_FOR_NULL = 10.dp
private val WIDGET_TEXT_END_PADDING = 16.dp
private val WIDGET_ICON_HORIZONTAL_PADDING = 22.dp
private val WIDGET_ICON_SIZE_SMALL = 40.dp
private val WIDGET_CARD_TITLE_SIZE_BIG = 16.sp
private val WIDGET_CARD_DESCRIPTION_SIZE_BIG = 14.sp
/**
 * Minimum width of each card when two or more promotions are shown. Longer text can make a card
 * wider.
 */
private val WIDGET_CARD_WIDTH = 160.dp

/*
 * Renders a horizontally scrolling row of text tabs driven by a PagerState. Tapping a tab animates
 * the pager to that page, and the pager's current page decides which title is coloured as
 * selected. A custom indicator slides between tabs by blending their positions with the pager's
 * page offset fraction. Before the row is built, reflection sets Material's scrollable-tab minimum
 * width to zero so tab widths come only from the text, padding and tabWidth modifiers, with
 * IndicatorStyle supplying paddings, spacing and indicator geometry.
 */
package app.ui2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.TabPosition
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.logging.AppLogger
import app.resources.R
import bus.theme.LocalBusColors
import bus.theme.textDp
import app.settings.SettingsHelper.AppFontSize
import java.lang.reflect.Field
import kotlin.math.abs
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.launch

/**
 * Selection colour and indicator position are read from pagerState on every recomposition; when
 * enabled is true, each title gets a gray border around its outer bounds and a cyan border around
 * its inner, unpadded content area.
 */
@Composable
fun ComposeTabLayout(
    modifier: Modifier = Modifier,
    tabStyle: IndicatorStyle,
    titles: ImmutableList<String>,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    pagerState: PagerState,
    enabled: Boolean = false,
) {
    // The reflection override runs on each recomposition; if it fails, the error is logged and the
    // row still renders with Material's default minimum tab width.
    setScrollableTabRowMinTabWidthToZero().exceptionOrNull()?.let {
        AppLogger.errorWithCause("ComposeTabLayout", "Failed to set material tab row min width to zero", it)
    }
    val coroutineScope = rememberCoroutineScope()
    // BusStyle scales text size with the font-size setting (Large gives 24.textDp) and keeps a
    // fixed 8.textDp line height, while LegacyStyle takes both values from the theme's tabText
    // style.
    val (tabTextSize, tabLineHeight) = when (tabStyle) {
        IndicatorStyle.BusStyle -> {
            val textSize = when (LocalBusColors.current.fontSize.appFontSize) {
                AppFontSize.Normal -> 20.textDp
                AppFontSize.Large -> 24.textDp
                AppFontSize.Huge -> 28.textDp
            }
            textSize to 8.textDp
        }
        IndicatorStyle.LegacyStyle -> {
            LocalBusColors.current.tabText.fontSize to LocalBusColors.current.tabText.lineHeight
        }
    }

    BoxWithConstraints {
        // The measured width is captured here so tabWidth can split the available row width
        // between two tabs.
        val maxWidth = maxWidth

        // add edge padding only when tabs > 2, gives two tabs even look
        val spacingOffset = when (titles.size > 2) {
            // A null size on the style falls back to no edge padding.
            true -> tabStyle.size ?: 0.dp
            false -> 0.dp
        }
        ScrollableTabRow(
            selectedTabIndex = pagerState.currentPage,
            modifier = modifier
                .wrapContentHeight()
                .fillMaxWidth(),
            containerColor = containerColor,
            edgePadding = spacingOffset,
            indicator = { tabPositions ->
                Box(
                    modifier = Modifier
                        .tabIndicatorOffset(
                            currentTabPosition = tabPositions,
                            indicatorHeight = tabStyle.indicatorHeight,
                            indicatorWidth = tabStyle.indicatorWidth,
                            offsetY = tabStyle.offsetY,
                            currentPage = pagerState.currentPage,
                            currentPageOffsetFraction = pagerState.currentPageOffsetFraction,
                        )
                        .background(color = colorResource(R.color.tab_selected), shape = tabStyle.indicatorShape)
                )
            })
        {
            // The same padding is applied on both sides of each title and is also subtracted
            // inside tabWidth, so the two uses must stay in step.
            val horizontalPadding = tabStyle.horizontalPadding
            // With more than two tabs, each one gets half of tabSpacing on each side, so
            // neighbouring tabs are a full tabSpacing apart; with two or fewer tabs there is no
            // extra spacing.
            titles.forEachIndexed { index, title ->
                Box(
                    modifier = Modifier
                        .wrapContentSize()
                        .heightIn(min = 44.dp)
                        .clickable(onClickLabel = title) {
                            // The scroll runs in the remembered scope, and the title colours and
                            // indicator follow currentPage and the offset fraction as the
                            // animation proceeds.
                            coroutineScope.launch {
                                pagerState.animateScrollToPage(
                                    page = index,
                                )
                            }
                        }.padding(
                            start = if (titles.size <= 2) 0.dp else tabStyle.tabSpacing / 2,
                            end = if (titles.size <= 2) 0.dp else tabStyle.tabSpacing / 2,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    val textColor = if (pagerState.currentPage == index) {
                        colorResource(R.color.tab_selected)
                    } else {
                        colorResource(R.color.tab_unselected)
                    }
                    // LegacyStyle bolds only the selected title; BusStyle passes null, so Text
                    // keeps its default weight.
                    val fontWeight = when (tabStyle) {
                        IndicatorStyle.BusStyle -> null
                        IndicatorStyle.LegacyStyle ->
                            if (pagerState.currentPage == index) FontWeight.Bold else FontWeight.Normal
                    }

                    // Titles are limited to one line with an ellipsis; because tabWidth comes
                    // after the padding, it sizes only the text content inside that padding.
                    Text(
                        text = title,
                        modifier = Modifier
                            .then(if (enabled) Modifier.border(1.dp, Color.Gray) else Modifier)
                            .padding(
                                start = horizontalPadding,
                                top = tabStyle.topPadding,
                                end = horizontalPadding,
                                bottom = tabStyle.bottomPadding,
                            )
                            .then(if (enabled) Modifier.border(1.dp, Color.Cyan) else Modifier)
                            .tabWidth(tabStyle, horizontalPadding, titles.size, maxWidth)
                            .wrapContentHeight(Alignment.CenterVertically),
                        color = textColor,
                        fontSize = tabTextSize,
                        fontWeight = fontWeight,
                        textAlign = TextAlign.Center,
                        lineHeight = tabLineHeight,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }

        }

    }
}

/**
 * Calculate an Dp offset of a tab in a scrollable TabRow based on the currentPage and the
 * position offset.
 */
private fun calculateInterpolatedOffset(
    tabPositions: (Int) -> Dp,
    currentPage: Int,
    positionOffset: Float,
): Dp {
    // This is a linear blend with the neighbouring tab: for example, positions 0 and 100 with an
    // offset of 0.25 give 25. A negative offset blends toward the previous page instead, so the
    // lambda must be valid for that neighbouring index.
    return if (positionOffset == 0.0f) {
        tabPositions(currentPage)
    } else if (positionOffset > 0f) {
        tabPositions(currentPage) * (1 - positionOffset) +
            tabPositions(currentPage + 1) * positionOffset
    } else {
        tabPositions(currentPage - 1) * abs(positionOffset) +
            tabPositions(currentPage) * (1 - abs(positionOffset))
    }
}

/**
 * The indicator box spans the row width and is anchored at the bottom start, then moved by the
 * interpolated x offset and offsetY, and given the interpolated or fixed width.
 */
private fun Modifier.tabIndicatorOffset(
    currentTabPosition: List<TabPosition>,
    indicatorHeight: Dp,
    indicatorWidth: Dp?, // null: the indicator takes the width of the tab
    offsetY: Dp,
    currentPage: Int,
    currentPageOffsetFraction: Float,
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabIndicatorOffset"
        // This value is only reported to inspection tooling and does not affect layout.
        value = currentTabPosition[currentPage]
    }
) {
    // With a fixed width, the indicator is centred under the tab: a tab from 100 to 200 with a 40
    // width starts at 130.
    val indicatorOffset = calculateInterpolatedOffset(
        tabPositions = { page ->
            if (indicatorWidth == null) {
                currentTabPosition[page].left
            } else {
                // center a fixed width indicator under the tab
                (currentTabPosition[page].left + currentTabPosition[page].right) / 2f - indicatorWidth / 2f
            }
        },
        currentPage = currentPage,
        positionOffset = currentPageOffsetFraction
    )
    // When no fixed width is given, the width is also blended between neighbouring tabs, so the
    // indicator stretches or shrinks during a swipe.
    val currentTabWidth = if (indicatorWidth == null) {
        calculateInterpolatedOffset(
            tabPositions = { page -> currentTabPosition[page].width },
            currentPage = currentPage,
            positionOffset = currentPageOffsetFraction
        )
    } else {
        indicatorWidth
    }

    // wrapContentSize(BottomStart) pins the box to the bottom-left corner, so the x offset is
    // measured from the row's start edge.
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset(x = indicatorOffset, y = offsetY)
        .height(indicatorHeight)
        .width(currentTabWidth)
}

/**
 * Writes 0f into a static Material field by reflection, using the float that backs a Dp value; a
 * missing field, a different type or denied access throws inside runCatching and comes back as a
 * failure instead of crashing.
 */
fun setScrollableTabRowMinTabWidthToZero(): kotlin.Result<Unit> {
    return kotlin.runCatching {
        // Overrides Material's internal minimum tab width of scrollable tab rows with 0.dp
        val fp: Field = Class.forName("androidx.compose.material3.TabRowKt")
            .getDeclaredField("ScrollableTabRowMinimumTabWidth")
        fp.isAccessible = true
        fp.set(null, 0.0f)
        Unit
    }
}

/**
 * Exactly two tabs get equal fixed widths, while any other count wraps to the text width and
 * centres it.
 */
private fun Modifier.tabWidth(
    tabStyle: IndicatorStyle,
    padding: Dp,
    tabNumber: Int,
    maxWidth: Dp,
): Modifier {
    return composed {
        when (tabStyle) {
            IndicatorStyle.BusStyle -> {
                when (tabNumber == 2) {
                    // Each tab's total width is this content width plus padding on both sides:
                    // with maxWidth 360 and padding 16, the content is 148 and each tab is 180, so
                    // the two tabs fill the row.
                    true -> width(maxWidth.minus(padding.times(4)).div(2))
                    false -> wrapContentWidth(Alignment.CenterHorizontally)
                }
            }

            IndicatorStyle.LegacyStyle -> {
                when (tabNumber == 2) {
                    true -> width(maxWidth.minus(padding.times(4)).div(2))
                    false -> wrapContentWidth(Alignment.CenterHorizontally)
                }.widthIn(max = maxWidth.minus(56.dp))
            }
        }
    }
}

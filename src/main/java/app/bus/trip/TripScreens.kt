/*
 * Shows a tabbed trip screen where each tab is a region and each page lists that region's lines
 * with action buttons. TripScreen watches a loading result and shows a loader until the result
 * succeeds, then passes the region list to TripRegionDataView. TripRegionDataView ties a tab row
 * and a pager to one shared pager state. Each page is a lazy list of TripLineItem rows, and each
 * row shows a title, city tags, an HTML body and up to four buttons. Button clicks only invoke the
 * callbacks handed in to TripScreen, passing the tapped line.
 */
package app.bus.trip

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import app.R
import app.model.TripLine
import app.model.TripRegion
import app.ui2.BusHorizontalPager
import app.ui2.BusScreenBasic
import app.ui2.BusScreenState
import app.ui2.ComposeTabLayout
import bus.theme.BusTheme
import app.bus.style.BusTopAppBar
import app.ui2.HtmlText
import app.ui2.IndicatorStyle
import app.ui2.BusMangoLoader
import app.bus.theme.LocalTextSizes
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * A null value (nothing loaded yet) and a failed result are handled the same way: both fall into
 * the loader branch. Only a successful result shows the region tabs.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun TripScreen(
    tripRegions: State<Result<List<TripRegion>>?>,
    tabColor: State<Int>,
    onPageSelected: (String) -> Unit,
    onBusClick: (TripLine) -> Unit,
    onTicketClick: (TripLine) -> Unit,
    onTimeClick: (TripLine) -> Unit,
    onWebClick: (TripLine) -> Unit
) {
    BusTheme {
        Scaffold(
            topBar = { BusTopAppBar() }
        ) { innerPadding ->
            BusScreenBasic(
                modifier = Modifier.padding(innerPadding),
                state = BusScreenState()
            ) {
                // Reading the state's value inside this content lambda means a new result or a new
                // tab colour recomposes this part of the screen.
                val result = tripRegions.value
                if (result != null && result.isSuccess)
                    // getOrThrow cannot throw here because isSuccess was checked first. The list
                    // is turned into an ImmutableList because that is the parameter type
                    // TripRegionDataView takes.
                    TripRegionDataView(
                        result.getOrThrow().toImmutableList(),
                        Color(tabColor.value),
                        onPageSelected,
                        onBusClick,
                        onTicketClick,
                        onTimeClick,
                        onWebClick
                    )
                else {
                    // Until the regions are loaded successfully, show the loading view
                    Box(
                        modifier = Modifier
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        BusMangoLoader()
                    }
                }
            }
        }
    }
}

@Composable
fun TripRegionDataView(
    tripRegions: ImmutableList<TripRegion>,
    tabColor: Color,
    onPageSelected: (String) -> Unit,
    onBusClick: (TripLine) -> Unit,
    onTicketClick: (TripLine) -> Unit,
    onTimeClick: (TripLine) -> Unit,
    onWebClick: (TripLine) -> Unit
) {
    // The page count comes from a lambda, so the pager follows the current number of regions. The
    // tab row and the pager share this state, which keeps tab taps and swipes in step.
    val pagerState = rememberPagerState { tripRegions.size }
    Column {
        // The titles are in the same order as the pages, so tab i labels page i.
        val titles = tripRegions.map { it.name }

        // Tabs
        ComposeTabLayout(
            tabStyle = IndicatorStyle.LegacyStyle,
            titles = titles.toImmutableList(),
            containerColor = tabColor,
            pagerState = pagerState
        )

        // Each region fills the rest of the screen and is an individual page in the pager.
        BusHorizontalPager(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1.0f),
            pagerState = pagerState,
            onPageChanged = { page -> onPageSelected(tripRegions[page].name) }
        ) { page ->
            TripRegionDataPage(
                tripRegions[page].lines,
                onBusClick,
                onTicketClick,
                onTimeClick,
                onWebClick
            )
        }
    }
}


/**
 * Shows one region's lines as a scrolling list, passing the same four callbacks down to every row.
 */
@Composable
private fun TripRegionDataPage(
    lines: ImmutableList<TripLine>,
    onBusClick: (TripLine) -> Unit,
    onTicketClick: (TripLine) -> Unit,
    onTimeClick: (TripLine) -> Unit,
    onWebClick: (TripLine) -> Unit
) {
    LazyColumn {
        // Items are addressed only by index, with no keys, so rows are identified by their
        // position in the list.
        items(lines.count()) {
            TripLineItem(lines[it],
                onBusClick,
                onTicketClick,
                onTimeClick,
                onWebClick
            )
        }
    }
}

@Composable
private fun TripLineItem(
    line: TripLine,
    onBusClick: (TripLine) -> Unit,
    onTicketClick: (TripLine) -> Unit,
    onTimeClick: (TripLine) -> Unit,
    onWebClick: (TripLine) -> Unit
) {
    Column(
        Modifier.padding(10.dp)
    ) {
        // The title takes all width left over through weight, so the city tags sit at the end of
        // the row at their natural width.
        Row {
            Text(
                text = line.description,
                modifier = Modifier
                    .weight(1.0f)
                    .padding(top = 10.dp, bottom = 10.dp),
                color = colorResource(R.color.trip_line_title),
                fontSize = LocalTextSizes.current.title.fontSize,
                lineHeight = LocalTextSizes.current.title.lineHeight
            )

            // Each city tag is preceded by a 4dp gap, including the first one, which separates it
            // from the title.
            line.cities.forEach { city ->
                Spacer(Modifier.size(4.dp))
                TripLineCity(
                    city
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        val bodySize = LocalTextSizes.current.body
        val fontSize = bodySize.fontSize
        // Extra spacing between lines, converted from sp to pixels
        val lineSpacing =
            (bodySize.lineHeight.value - fontSize.value) * LocalDensity.current.density
        // The init block configures the underlying text view. It sets full width and wrapped
        // height, makes web URLs clickable links, and applies the Compose font size number in DIP
        // units with the extra spacing computed above and a multiplier of 1.
        HtmlText(
            htmlText = line.name,
            init = { val htmlText = this

                htmlText.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                htmlText.autoLinkMask =
                    android.text.util.Linkify.WEB_URLS
                htmlText.linksClickable = true
                htmlText.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    fontSize.value
                )
                htmlText.setLineSpacing(lineSpacing, 1.0f)
            }
        )
        Spacer(Modifier.size(10.dp))
        // The button row is aligned to the end of the column; each weight(1, false) lets buttons
        // share the width without forcing them to fill it.
        Row(
            Modifier.align(Alignment.End)
        ) {
            // A button appears only when its data is present: the bus button when routeKey is
            // positive, the others when their URL is non-empty. A line with none of these gets an
            // empty row.
            if (line.routeKey > 0)
                TripLineButton(
                    Modifier.weight(1.0f, false),
                    stringResource(R.string.trip_bus),
                    MaterialIcons.md_directions_bus
                ) {
                    onBusClick(line)
                }
            if (line.ticketUrl.isNotEmpty())
                TripLineButton(
                    Modifier.weight(1.0f, false),
                    stringResource(R.string.trip_ticket),
                    MaterialIcons.md_receipt,
                ) { onTicketClick(line) }
            if (line.timeUrl.isNotEmpty())
                TripLineButton(
                    Modifier.weight(1.0f, false),
                    stringResource(R.string.trip_time),
                    MaterialIcons.md_access_time,
                ) { onTimeClick(line) }
            if (line.webUrl.isNotEmpty())
                TripLineButton(
                    Modifier.weight(1.0f, false),
                    stringResource(R.string.trip_web),
                    MaterialIcons.md_web,
                ) { onWebClick(line) }
        }
    }
}

/**
 * Declared on RowScope so the tag can centre itself vertically within the title row.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
private fun RowScope.TripLineCity(
    text: String
) {
    BoxWithConstraints(
        Modifier.align(Alignment.CenterVertically)
    ) {
        val backgroundColor = colorResource(R.color.trip_city_background)
        // The Canvas matches the box, which is sized by the padded text, so the background covers
        // the text plus its padding.
        Canvas(Modifier.matchParentSize()) {
            drawRect(color = backgroundColor, size = size)
        }
        Text(
            text,
            Modifier
                .align(Alignment.Center)
                .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            color = colorResource(R.color.trip_city_text),
            fontSize = LocalTextSizes.current.tag.fontSize
        )
    }
}

/**
 * Clickable icon-and-label button with its own pressed feedback instead of the default ripple.
 */
@Composable
private fun TripLineButton(
    modifier: Modifier = Modifier,
    text: String,
    icon: MaterialIcons,
    onClick: () -> Unit
) {
    // The same interaction source is read for press state and passed to clickable, so the
    // background reacts to the real touch on this row.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Highlight the button only while it is pressed
    val backgroundColor =
        if (isPressed) colorResource(R.color.trip_button_pressed) else Color.Transparent
    Row(
        modifier = modifier
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(10.dp)

    ) {
        // The icon font glyph is drawn into a 20dp drawable, tinted, and rasterised to a bitmap on
        // every recomposition. It is shown at the same 20dp size.
        val drawable = IconDrawable(LocalContext.current, icon)
            .sizeDp(20)
            .colorRes(R.color.trip_button_icon)
        // The button text doubles as the image's content description for accessibility.
        Image(
            bitmap = drawable.toBitmap().asImageBitmap(),
            contentDescription = text,
            modifier = Modifier
                .size(20.dp)
                .align(Alignment.CenterVertically)
        )
        Spacer(Modifier.size(6.dp))
        // Long labels wrap to at most three lines, centred.
        Text(
            text,
            Modifier.align(Alignment.CenterVertically),
            fontSize = LocalTextSizes.current.button.fontSize,
            fontFamily = FontFamily.Default,
            textAlign = TextAlign.Center,
            maxLines = 3
        )
    }
}

/*
 * Shows the routes of each airport as swipeable pages under a row of tabs, inside a banner column,
 * or a centered loader while no airport data is available. A single pager state is shared by the
 * tab row and the horizontal pager, so tapping a tab and swiping move together. Page changes go
 * out through onPageSelected and taps on a route row through onRouteClicked. initialPage is used
 * only when the pager state is first created, so the caller must keep track of the selected page
 * to restore it.
 */
package airport.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ads.AdConfig as BannerConfig
import app.format.LabelFormatter
import app.model.Route
import app.ui2.BusBannerColumn
import app.ui2.BusHorizontalPager
import app.ui2.BusMangoLoader
import app.ui2.ComposeTabLayout
import app.ui2.IndicatorStyle
import bus.theme.LocalBusTypography
import com.quatador.mobile.client.android.abu.bus.melmenia.MelmeNiaViewModel
import kotlinx.collections.immutable.toImmutableList

/**
 * A null airports value and an empty airports list both lead to the loader, so the caller cannot
 * tell them apart on screen.
 */
@Composable
fun AirportScreen(
    modifier: Modifier = Modifier,
    airports: MelmeNiaViewModel.AirportRoutes?,
    initialPage: Int = 0,
    onPageSelected: (Int) -> Unit,
    onRouteClicked: (route: Route) -> Unit
) {
    BusBannerColumn(modifier, BannerConfig()) {
        Column {
            // The safe call makes list null when airports is null; inside the branch below,
            // isNullOrEmpty smart-casts it to a non-null list.
            val list = airports?.airports
            if (!list.isNullOrEmpty()) {
                // pageCount is a lambda reading list.size, so the count follows the list on each
                // recomposition.
                val pagerState = rememberPagerState(
                    initialPage = initialPage,
                    pageCount = { list.size },
                )

                // Titles are the airport names in list order, so tab i always names page i.
                ComposeTabLayout(
                    modifier = Modifier.fillMaxWidth(),
                    IndicatorStyle.BusStyle,
                    titles = list.map { it.airportName }.toImmutableList(),
                    MaterialTheme.colorScheme.surface,
                    pagerState = pagerState,
                )

                // weight(1f) gives the pager whatever height the tab row leaves in the Column.
                BusHorizontalPager(
                    modifier = Modifier.weight(1f),
                    pagerState = pagerState,
                    onPageChanged = onPageSelected,
                ) { page ->
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Indexing list by page is valid because pageCount is list.size, so page
                        // runs from 0 to size - 1.
                        val routeKeys = list[page].routeKeys
                        itemsIndexed(
                            routeKeys,
                            // Keys are prefixed with the page so they stay unique across pagers
                            key = { _, route -> "${page}_${route.routeKey}" },
                        ) { _, route ->
                            Column(
                                modifier = Modifier
                                    .clickable { onRouteClicked(route) }
                                    .padding(horizontal = 4.dp),
                            ) {
                                // Spacers above and below each card leave a 4 dp gap, so
                                // neighbouring cards are 8 dp apart.
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    modifier = Modifier
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                        .padding(horizontal = 2.dp, vertical = 2.dp),
                                ) {
                                    // weight(1f) lets the route name take all width left over by
                                    // the provider label, so a long name wraps instead of pushing
                                    // the label off the row.
                                    Text(
                                        text = route.routeName,
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(2.dp),
                                        style = LocalBusTypography.current.title.copy(),
                                    )
                                    // Centering vertically keeps the provider label level with the
                                    // middle of a name that wraps to several lines.
                                    Text(
                                        text = LabelFormatter.format(route.provider),
                                        modifier = Modifier.align(Alignment.CenterVertically),
                                        textAlign = TextAlign.Center,
                                        style = LocalBusTypography.current.title,
                                    )
                                }
                                Text(
                                    text = route.description,
                                    modifier = Modifier.padding(4.dp),
                                    style = LocalBusTypography.current.body,
                                )
                                Spacer(Modifier.height(4.dp))
                            }
                        }
                    }
                }
            } else {
                // The box fills the screen so the loader sits in the middle while data is missing.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    BusMangoLoader()
                }
            }
        }
    }
}

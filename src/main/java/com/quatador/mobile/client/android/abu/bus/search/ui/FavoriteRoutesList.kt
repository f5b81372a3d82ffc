/*
 * Renders a scrollable Jetpack Compose list of favorite bus routes, with one row per route showing
 * its name, a favorite toggle icon, its description and its providers. FavoriteRoutesList owns the
 * LazyColumn and passes the caller's callbacks down to each private FavoriteRouteItem row, so a
 * click, long click or icon tap hands the whole FavoriteRoute back up. Scroll changes are
 * forwarded through the list state. When the list is scrollable and has more than one entry, an
 * analytics event is logged if two entries share a route key. Dividers separate rows, with none
 * after the last row.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import analytics.event.LogEventType
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import events.DuplicateRoutesEvent
import format.RouteFormatter
import kotlinx.collections.immutable.ImmutableList
import app.model.FavoriteRoute
import resources.R
import theme.BusFontFamily
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography
import tracking.buildClientPayload
import app.util3.OnScrolled
import app.util3.sendEvent

/**
 * Draws one route row: a two-line text block between equal side spacers, laid out around the
 * favorite icon.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteRouteItem(
    modifier: Modifier = Modifier,
    favoriteRoute: FavoriteRoute,
    onFavoriteIconClick: (FavoriteRoute) -> Unit,
    onRouteClick: (FavoriteRoute) -> Unit,
    onRouteLongClick: (FavoriteRoute) -> Unit
) {
    val route = favoriteRoute.route

    // A tap calls onRouteClick through the trailing onClick lambda, and a long press calls
    // onRouteLongClick; both receive the same FavoriteRoute.
    Row(
        modifier = modifier
            .combinedClickable(
                role = Role.Button,
                onLongClick = { onRouteLongClick(favoriteRoute) }
            ) {
                onRouteClick(favoriteRoute)
            }
    ) {
        val textStyle = LocalBusTypography.current.body
        Spacer(modifier = Modifier.width(SearchDimens.padding))
        // Weight 1f gives the text column all width left over after the two fixed spacers.
        Column(modifier = Modifier.weight(1f)) {
            Spacer(modifier = Modifier.height(12.dp))
            Row {
                // The name takes the width the icon does not need, which keeps the icon at the end
                // of the row, and it wraps to at most two lines.
                Text(
                    text = route.routeName,
                    modifier = Modifier
                        .wrapContentHeight()
                        .weight(1f),
                    maxLines = 2,
                    style = textStyle.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = BusFontFamily,
                        textAlign = TextAlign.Start
                    )
                )

                // favorite icon button
                Icon(
                    painter = painterResource(
                        id = if (favoriteRoute.isFavorite) R.drawable.ic_favorite_on else R.drawable.ic_favorite_off
                    ),
                    contentDescription = if (favoriteRoute.isFavorite) {
                        // The description names the action a tap will perform, so a route that is
                        // already a favorite is described as removable.
                        stringResource(id = R.string.remove_favorite)
                    } else {
                        stringResource(id = R.string.add_favorite)
                    },
                    modifier = Modifier
                        .size(24.dp)
                        .clickable {
                            // The icon has its own clickable, so a tap on it is handled here and
                            // does not fall through to the row's click.
                            onFavoriteIconClick(favoriteRoute)
                        },
                    tint = Color.Unspecified
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Bottom alignment lines up the smaller providers text with the last line of a
            // description that wraps.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = route.description,
                    modifier = Modifier.weight(1f),
                    style = textStyle.copy(
                        color = LocalBusColors.current.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = BusFontFamily
                    )
                )

                // This text has no weight, so the Row measures it first at its natural width, and
                // the weighted description gets only the space that remains.
                Text(
                    text = RouteFormatter.formatProviders(route.provider),
                    modifier = Modifier,
                    overflow = TextOverflow.Ellipsis,
                    style = textStyle.copy(
                        color = LocalBusColors.current.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = BusFontFamily
                    )
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
        Spacer(modifier = Modifier.width(SearchDimens.padding))
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FavoriteRoutesList(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    routes: ImmutableList<FavoriteRoute>,
    scrollable: Boolean,
    onRouteFavoriteIconClicked: (FavoriteRoute) -> Unit,
    onRouteClick: (FavoriteRoute) -> Unit,
    onRouteLongClick: (FavoriteRoute) -> Unit,
    onListScrolled: () -> Unit
) {
    // Calls onListScrolled when this list state scrolls, through the OnScrolled helper.
    state.OnScrolled(onListScrolled)

    // Reports when the same route appears more than once in the list
    if (scrollable && routes.size > 1) {
        // Keyed on the list size, so the check runs again only when the count changes; a new list
        // of the same size is not checked again.
        LaunchedEffect(routes.size) {
            // Collapsing route keys into a set exposes repeats: keys A, B, A give a set of size 2
            // against a list of 3, so the event is sent.
            if (routes.map { it.route.routeKey }.toSet().size != routes.size) {
                sendEvent(LogEventType.AppInfo, buildClientPayload(DuplicateRoutesEvent()))
            }
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = state
    ) {
        // Items are keyed by their position, so two entries with the same route key never produce
        // clashing list keys.
        itemsIndexed(
            items = routes,
            key = { index, _ -> index.toString() }
        ) { index, favoriteRoute ->
            FavoriteRouteItem(
                modifier = Modifier.animateItemPlacement(),
                favoriteRoute = favoriteRoute,
                onFavoriteIconClick = onRouteFavoriteIconClicked,
                onRouteClick = onRouteClick,
                onRouteLongClick = onRouteLongClick
            )

            // Draws a divider only between rows: with 3 routes, dividers follow indexes 0 and 1
            // but not 2.
            if (index < routes.size - 1) {
                // The horizontal inset uses SearchDimens.padding, the same spacing as the rows'
                // side spacers, so the line matches the text margins.
                Divider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SearchDimens.padding),
                    thickness = 1.dp,
                    color = LocalBusColors.current.divider
                )
            }
        }
    }
}

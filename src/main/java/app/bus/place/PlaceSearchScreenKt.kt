/*
 * Renders a place search screen: a top bar with a search field, an action bar, a stacked area for
 * empty-state, results and a loading spinner, and an optional dialog to confirm deleting history.
 * All state comes in as parameters and every user action goes out through callbacks. The
 * composables here keep no state of their own; they only read context and theme values. Search
 * text, action taps, result taps and dialog answers are all passed up to the caller.
 */
package app.bus.place

import app.util3.yi13nSend
import actionbar.SearchActionBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.bus.ui.BusSearchBarWithText
import app.resources2.DimenRes
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.bus.style.BusTopAppBar
import com.quatador.mobile.client.android.abu.bus.place.PlaceItem
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchStatus
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchState
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchViewModel
import com.quatador.mobile.client.android.transit.bus.ui.view.LorsaLiaWithBody
import com.quatador.mobile.client.android.transit.bus.ui.view.EmptyStateView
import kotlinx.collections.immutable.ImmutableList
import androidx.compose.material3.CircularProgressIndicator
import app.bus.theme.LocalTextSizes
import app.analytics2.SpaceId

/**
 * Stateless entry point: userInput, pageState and dialogState fully decide what is drawn. A change
 * only appears after the caller feeds new values back in, for example after onSearchTextChanged
 * updates userInput.
 */
@Composable
fun PlaceSearchScreen(
    spaceId: SpaceId,
    userInput: String,
    pageState: PlaceSearchStatus,
    dialogState: PlaceSearchViewModel.HistoryAction?,
    onSearchTextChanged: (String) -> Unit,
    onSearchActionClicked: (String) -> Unit,
    onSearchCleanClicked: () -> Unit,
    onResultClicked: (PlaceItem.PoiItem) -> Unit,
    onSearchActionDeleteHistoryClicked: () -> Unit,
    requestDeleteHistory: () -> Unit,
    requestDismissDialog: () -> Unit,
) {
    // The body applies innerPadding to its Column so the action bar and results start below the
    // top bar rather than under it.
    Scaffold(
        topBar = {
            BusTopAppBar(
                leadingContent = { modifier ->
                    BusSearchBarWithText(
                        modifier = modifier
                            .padding(end = 12.dp)
                            .testTag("place_search_search_bar"),
                        hint = stringResource(ResourceIds2.placeSearchHint),
                        text = userInput,
                        onTextChange = onSearchTextChanged,
                        onSearch = onSearchActionClicked,
                        onClear = onSearchCleanClicked,
                    )
                },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            // Only index 0 is handled here, so taps on any other index of pageState.action do
            // nothing.
            SearchActionBar(
                state = pageState.action,
                onActionClick = { index ->
                    // Index 0 is the delete-history action.
                    if (index == 0) {
                        onSearchActionDeleteHistoryClicked()
                        // The route_autocomplete_delete event is sent on the tap itself, tagged
                        // with this screen's spaceId. It does not depend on whether history is
                        // later deleted.
                        yi13nSend("route_autocomplete_delete") {
                            setSpaceId(spaceId)
                        }
                    }
                },
            )
            // The three children overlap in one Box, drawn in order: empty view, then list, then
            // loader. The spinner therefore paints over both when loading.
            Box {
                // Fills the whole area so its content centers on screen. It draws nothing when
                // errorCode is null.
                PlaceSearchEmptyView(Modifier.fillMaxSize(), pageState.errorCode)
                PlaceSearchResultList(Modifier, pageState.result, onResultClicked)
                // The 136dp top padding moves the loader's box down, so the spinner is centered in
                // the space below that offset rather than in the full area.
                PlaceSearchLoader(Modifier.fillMaxSize().padding(top = 136.dp), pageState)
            }
        }
        when (dialogState) {
            PlaceSearchViewModel.HistoryAction.DeleteHistory -> {
                LorsaLiaWithBody(
                    title = stringResource(ResourceIds2.deleteHistoryTitle),
                    body = stringResource(ResourceIds2.deleteHistoryMessage),
                    dismissButtonText = stringResource(ResourceIds2.deleteHistoryCancel),
                    confirmButtonText = stringResource(ResourceIds2.deleteHistoryConfirm),
                    onClick = { confirmed ->
                        if (confirmed == true) {
                            // Only an explicit true deletes history. False or null skip it, and
                            // requestDismissDialog runs in every case, so the caller must clear
                            // dialogState there or the dialog stays up.
                            requestDeleteHistory()
                        }
                        requestDismissDialog()
                    },
                )
            }
            // A null dialogState means no dialog is shown.
            null -> {}
        }
    }
}

/**
 * Maps a search state to one of three empty-state layouts. Each passes an icon, a title, a message
 * and an empty trailing string to EmptyStateView.
 */
@Composable
private fun PlaceSearchEmptyView(modifier: Modifier = Modifier, placeSearchStatus: PlaceSearchState?) {
    Box(modifier = modifier) {
        val contentModifier = Modifier.align(Alignment.Center)
        when (placeSearchStatus) {
            PlaceSearchState.PLACE_SEARCH_NO_REMOTE_RESULT -> {
                EmptyStateView(
                    contentModifier,
                    ResourceIds.icPlaceSearchNoResult,
                    stringResource(ResourceIds2.placeSearchNoResultTitle),
                    stringResource(ResourceIds2.placeSearchNoResultMessage),
                    "",
                )
            }
            // The no-history case shows only an icon and title; its message is passed as an empty
            // string.
            PlaceSearchState.PLACE_SEARCH_NO_HISTORY_RESULT -> {
                EmptyStateView(
                    contentModifier,
                    ResourceIds.icPlaceSearchNoHistory,
                    stringResource(ResourceIds2.placeSearchNoHistoryTitle),
                    "",
                    "",
                )
            }
            PlaceSearchState.PLACE_SEARCH_REMOTE_ERROR -> {
                EmptyStateView(
                    contentModifier,
                    ResourceIds.icPlaceSearchError,
                    stringResource(ResourceIds2.placeSearchErrorTitle),
                    stringResource(ResourceIds2.placeSearchErrorMessage),
                    "",
                )
            }
            // A null state draws nothing, leaving the result list visible.
            null -> {}
        }
    }
}

@Composable
private fun PlaceSearchLoader(modifier: Modifier = Modifier, pageState: PlaceSearchStatus) {
    // Composes only while pageState.loading is true. It does not hide the list or empty view
    // underneath.
    if (pageState.loading) {
        Box(modifier = modifier) {
            CircularProgressIndicator(Modifier.size(28.dp).align(Alignment.Center))
        }
    }
}

/**
 * The whole row of at least 64dp is clickable. With a null onResultClick, a tap still shows click
 * feedback but calls nothing.
 */
@Composable
private fun PlaceSearchResultCell(
    result: PlaceItem.PoiItem,
    onResultClick: ((PlaceItem.PoiItem) -> Unit)? = null,
) {
    // The context is needed because the address text is built through getDisplayAddress(context).
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 64.dp)
            .clickable { onResultClick?.invoke(result) },
    ) {
        Spacer(Modifier.width(dimensionResource(DimenRes.horizontalMargin)))
        // Tint Unspecified keeps the icon's own colors. A null content description leaves it
        // undescribed for accessibility.
        Icon(
            painterResource(result.iconRes),
            null,
            Modifier.size(24.dp).align(Alignment.CenterVertically),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all width left after the two margin spacers, the 24dp icon and
        // the 12dp gap.
        PlaceSearchResultInfo(
            Modifier.weight(1f).align(Alignment.CenterVertically),
            result.name,
            result.getDisplayAddress(context),
        )
        Spacer(Modifier.width(dimensionResource(DimenRes.horizontalMargin)))
    }
}

/**
 * Picks a layout based on whether a subtitle exists; the title is always limited to one line.
 */
@Composable
private fun PlaceSearchResultInfo(modifier: Modifier = Modifier, title: String, subtitle: String) {
    val titleStyle = LocalTextSizes.current.body.copy(
        color = Color(0xFF26282A),
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp,
    )
    // With a subtitle, the column stacks 12dp, title, 8dp, subtitle of up to two lines, and 12dp.
    // That adds 32dp of spacing around the text, and the row grows past its 64dp minimum when
    // needed.
    if (subtitle.isNotEmpty()) {
        Column(modifier = modifier) {
            Spacer(Modifier.height(12.dp))
            Text(
                title,
                Modifier.padding().wrapContentHeight(),
                maxLines = 1,
                style = titleStyle,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                subtitle,
                Modifier.fillMaxWidth().wrapContentHeight(),
                color = Color(0xFF979BA7),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.02.em,
                maxLines = 2,
            )
            Spacer(Modifier.height(12.dp))
        }
    } else {
        // Without a subtitle, only the title is drawn, and the caller's modifier centers it
        // vertically in the row.
        Text(title, modifier, maxLines = 1, style = titleStyle)
    }
}

/**
 * Lays out results lazily, drawing a cell for each item with dividers between cells.
 */
@Composable
private fun PlaceSearchResultList(
    modifier: Modifier = Modifier,
    items: ImmutableList<PlaceItem>,
    onResultClick: ((PlaceItem.PoiItem) -> Unit)? = null,
) {
    LazyColumn(modifier = modifier) {
        // Every item must be a PlaceItem.PoiItem, or the cast on the next line throws at
        // composition.
        itemsIndexed(items) { index, item ->
            PlaceSearchResultCell(item as PlaceItem.PoiItem, onResultClick)
            // Dividers go only between items. For example, 3 items give dividers after index 0 and
            // 1, and a single item gets none.
            if (index != items.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = dimensionResource(DimenRes.horizontalMargin)),
                    thickness = 1.dp,
                    color = Color(0xFFE0E0E0),
                )
            }
        }
    }
}

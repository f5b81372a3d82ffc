/*
 * Shows train schedule results: a loader while the state is Loading, otherwise a tab pager with
 * one page per TrainTab. The tab strip and the pager share one pagerState. Page changes update a
 * remembered current-page index and are also reported through onTrainPageSelected. Each page gets
 * a highlight flag from a list kept in ResultPager, and the page can clear its own flag through
 * onDismiss. A strip of train capabilities sits between the tabs and the pages, and it is the same
 * whichever page is shown.
 */
package app.railway.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import bus.theme.LocalColorScheme
import bus.theme.LocalDimens
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainTab
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.ViewState
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainTab.TabResult.Trains
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainTab.TabResult.Empty
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.ViewState.Loading
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.ViewState.Result
import train.search.TrainSearchResult
import app.settings.AppEnvironment
import app.ui2.BusHorizontalPager
import app.ui2.BusMangoLoader
import app.ui2.ComposeTabLayout
import app.ui2.IndicatorStyle
import app.resources2.R

/**
 * Picks the content by the state's type. Loading shows a loader centred in a full-size box. Result
 * passes its trainTabs and both callbacks to ResultPager unchanged.
 */
@Composable
fun TrainScheduleResultScreen(
    modifier: Modifier = Modifier,
    state: ViewState,
    isFirstPollingFinished: State<Boolean>,
    onTrainPageSelected: (Int) -> Unit,
    onTrainClicked: (TrainSearchResult) -> Unit
) {
    Box(
        modifier = modifier,
        content = {
            when (state) {
                is Loading ->
                    // Loading
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        BusMangoLoader()
                    }
                is Result ->
                    // train result
                    ResultPager(state.trainTabs, isFirstPollingFinished, onTrainPageSelected, onTrainClicked)
            }
        }
    )
}

@Composable
private fun AllTrainCapabilities() {
    // The list does not depend on any tab, so every page sees the same strip.
    val capabilities = TrainFilters.capabilities

    Box(
        modifier = Modifier.background(LocalColorScheme.current.background)
    ) {
        // horizontalScroll lets the row grow wider than the screen when there are many
        // capabilities; the user then scrolls it sideways.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 16dp at the start, with the one at the end, pads inside the scroll area, so the
            // first and last items keep a margin even at full scroll.
            Spacer(modifier = Modifier.width(16.dp))
            capabilities.forEachIndexed { index, capability ->
                val isLast = index == capabilities.size - 1
                Image(
                    painter = painterResource(id = capability.iconRes),
                    contentDescription = stringResource(capability.labelRes),
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(capability.labelRes),
                    color = LocalColorScheme.current.textPrimary,
                    fontSize = LocalDimens.current.body.fontSize,
                    fontWeight = FontWeight.Medium,
                    lineHeight = LocalDimens.current.body.lineHeight
                )

                // The 12dp gap goes only between items, so three capabilities get two gaps. After
                // the last item, only the 16dp end spacer follows.
                if (!isLast) {
                    Spacer(modifier = Modifier.width(12.dp)) // Add spacing between items
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
    }
}

/**
 * Handles pager displaying for multiple train result
 */
@Composable
private fun ResultPager(trains: ImmutableList<TrainTab>, isFirstPollingFinished: State<Boolean>, onTrainPageSelected: (Int) -> Unit, onTrainClicked: (TrainSearchResult) -> Unit) {
    // Basic setup
    val pagerState = rememberPagerState(0) {
        // The page count comes from this lambda, so the pager follows the current size of trains.
        trains.size
    }
    // Titles are built in the same order as trains, so tab index i names page i.
    val tabs = trains.map { stringResource(id = it.titleRes) }.toImmutableList()
    // Each tab starts highlighted, one flag per tab as built at first composition; tabs added
    // later read as highlighted until dismissed. The list is
    // remembered without a key, so a dismissed flag stays false while this screen stays composed.
    val invertState = remember { mutableStateListOf<Boolean>().apply { addAll(tabs.map { true }) } }
    // Remembered without a key and set only by onPageChanged. It starts from
    // pagerState.currentPage, which is 0 at first, and pages compare against it to know whether
    // they are current.
    val pageIndex = remember { mutableStateOf(pagerState.currentPage) }

    // UI Builder for pager view
    Column {
        // The tab layout gets the same pagerState as the pager below it.
        ComposeTabLayout(Modifier.fillMaxWidth(), IndicatorStyle.BusStyle, tabs, pagerState = pagerState)
        AllTrainCapabilities()
        BusHorizontalPager(
            Modifier.fillMaxHeight().weight(1.0f),
            pagerState,
            onPageChanged = {
                pageIndex.value = it
                onTrainPageSelected(it)
            }
        ) {
            // getOrElse treats an index past the list as highlighted. Inside onDismiss, it is the
            // outer page index. If the list has size 2 and page 3 is dismissed, indices 2 and 3
            // are added as true, then index 3 is set to false.
            TrainTabContent(isCurrentPage = it == pageIndex.value, tab = trains[it], isHighlighted = invertState.getOrElse(it) { true }, onTrainClicked = onTrainClicked, onDismiss = {
                while (invertState.size <= it) invertState.add(true)
                invertState[it] = false
            }, isFirstPollingFinished = isFirstPollingFinished)
        }
    }
}

@Composable
private fun TrainTabContent(
    tab: TrainTab,
    isHighlighted: Boolean,
    onDismiss: () -> Unit,
    onTrainClicked: (TrainSearchResult) -> Unit,
    isCurrentPage: Boolean,
    isFirstPollingFinished: State<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Empty and a Trains result with no trains use different images and texts.
        when (val result = tab.result) {
            is Empty -> BusEmptyViewContent(
                modifier = Modifier.fillMaxSize(),
                iconRes = R.drawable.img_no_train,
                title = stringResource(id = R.string.no_train),
                subtitle = stringResource(id = R.string.no_train_desc)
            )
            is Trains ->
                if (result.trains.isEmpty()) {
                    BusEmptyViewContent(
                        modifier = Modifier.fillMaxSize(),
                        iconRes = R.drawable.img_no_train_result,
                        title = stringResource(id = R.string.no_train_result),
                        subtitle = stringResource(id = R.string.no_train_result_desc)
                    )
                } else {
                    // isFirstPollingFinished.value is read here, so this page recomposes when
                    // polling first finishes. AppEnvironment.isChinese() is called again on every
                    // recomposition.
                    TrainList(result.trains, AppEnvironment.isChinese(), isHighlighted, isCurrentPage, onDismiss, onTrainClicked, result.ad, isFirstPollingFinished.value)
                }
        }
    }
}

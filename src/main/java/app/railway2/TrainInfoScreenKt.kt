/*
 * Renders a train information screen with Compose, showing a loading indicator, an empty or
 * unavailable view, or the schedule data. TrainInfoScreen reads a nullable Result from observed
 * state. Null shows the loader, a failure or a success without schedules shows TrainInfoEmptyView,
 * and any other success shows TrainInfoDataView. The data view stacks an optional collapsible
 * remark header, a column title row and a lazy list of ad views and schedule rows separated by
 * dividers. The header clamps the remark to two lines and offers a rotating chevron only once
 * layout reports overflow.
 */
package app.railway2

import android.annotation.SuppressLint
import android.view.ViewGroup

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.R
import app.bus.api.NetworkStatus
import ads.AdConfig as BusBannerAdConfig
import app.bus.style.BusTopAppBar
import app.R as CommonR
import app.ui2.BusBannerColumn
import app.ui2.BusMangoLoader as BusLoadingIndicator
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import bus.theme.LocalBusTextStyles
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent

@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun TrainInfoScreen(
    trainDataState: State<Result<TrainInfoScreenData>?>,
    onRetryClicked: () -> Unit,
) {
    // Reading value during composition subscribes this screen to the state, so a new Result
    // recomposes the whole scaffold.
    val trainData = trainDataState.value
    BusTheme {
        // The top bar title uses the train's fullName only on success; loading and failure fall
        // back to the generic title resource.
        Scaffold(
            topBar = {
                val title = trainData?.getOrNull()?.fullName ?: stringResource(R.string.train_info_title)
                BusTopAppBar(title)
            },
        ) { innerPadding ->
            BusBannerColumn(
                Modifier.padding(innerPadding),
                BusBannerAdConfig(),
            ) {
                // onSuccess and onFailure both return the receiver Result, so shownResult is null
                // only when trainData itself is null, which selects the loading branch below.
                val shownResult = trainData
                    ?.onSuccess { trainInfo ->
                        if (!trainInfo.hasSchedules) {
                            // A successful load with no schedules reuses the same empty view as a
                            // failure.
                            TrainInfoEmptyView(onRetryClicked = onRetryClicked)
                        } else {
                            TrainInfoDataView(trainInfo)
                        }
                    }
                    ?.onFailure {
                        // The exception is not inspected, so every failure renders identically.
                        TrainInfoEmptyView(onRetryClicked = onRetryClicked)
                    }
                // No result yet: show the loading indicator.
                if (shownResult == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        BusLoadingIndicator()
                    }
                }
            }
        }
    }
}

@Composable
fun TrainScheduleItemRow(
    modifier: Modifier = Modifier,
    item: TrainScheduleItem,
) {
    val context = LocalContext.current
    // Each ScheduleColumn's textProvider turns the same schedule into one cell's text. The three
    // strings feed both the visible cells and the single combined content description below.
    val stationName = ScheduleColumn.STATION_NAME.textProvider(context, item.schedule)
    val arrivalTime = ScheduleColumn.ARRIVAL_TIME.textProvider(context, item.schedule)
    val departureTime = ScheduleColumn.DEPARTURE_TIME.textProvider(context, item.schedule)
    ScheduleRowContent(
        modifier = modifier,
        stationName = stationName,
        arrivalTime = arrivalTime,
        departureTime = departureTime,
        contentDescription =
            context.getString(
                R.string.train_schedule_item_content_description,
                stationName,
                arrivalTime,
                departureTime,
            ),
    )
}

@Composable
fun TrainScheduleTitleRow(paddingValues: PaddingValues) {
    // Each label takes its column's weight, so the row width splits proportionally. For example,
    // weights 2, 1 and 1 would give the station label half the row.
    Row(
        modifier =
            Modifier
                .padding(paddingValues),
    ) {
        // One style is built per composition and shared by all three labels, keeping them
        // consistent. Font padding is disabled so the line height alone sets the vertical size.
        val style = TextStyle(
            color = LocalBusColors.current.textSecondary,
            fontSize = LocalBusTextStyles.current.body.fontSize,
            textAlign = TextAlign.Center,
            lineHeight = LocalBusTextStyles.current.body.lineHeight,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        Text(
            text = stringResource(ScheduleColumn.STATION_NAME.labelResId),
            modifier =
                Modifier
                    .weight(ScheduleColumn.STATION_NAME.weight)
                    .padding(4.dp),
            style = style,
        )
        Text(
            text = stringResource(ScheduleColumn.ARRIVAL_TIME.labelResId),
            modifier =
                Modifier
                    .weight(ScheduleColumn.ARRIVAL_TIME.weight)
                    .padding(4.dp),
            style = style,
        )
        Text(
            text = stringResource(ScheduleColumn.DEPARTURE_TIME.labelResId),
            modifier =
                Modifier
                    .weight(ScheduleColumn.DEPARTURE_TIME.weight)
                    .padding(4.dp),
            style = style,
        )
    }
}

@Composable
fun TrainInfoChevron(
    expanded: Boolean,
    durationMillis: Int,
    paddingValues: PaddingValues,
) {
    // The rotation animates between 0 and 180 degrees over durationMillis whenever expanded flips,
    // turning the chevron upside down when expanded.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(durationMillis),
        label = "rotate",
    )

    Image(
        painter = painterResource(CommonR.drawable.ic_chevron),
        contentDescription =
            if (expanded) {
                // The description names the action a tap would perform, so an expanded header
                // announces collapse.
                stringResource(R.string.train_info_header_collapse)
            } else {
                stringResource(R.string.train_info_header_expand)
            },
        modifier =
            Modifier
                .padding(paddingValues)
                .graphicsLayer { rotationZ = rotation },
        colorFilter = ColorFilter.tint(LocalBusColors.current.icon),
    )
}

@Composable
fun TrainInfoDataView(
    trainInfo: TrainInfoScreenData,
) {
    Column {
        // A remark that is empty or only whitespace skips the header entirely.
        if (!trainInfo.remark.isBlank()) {
            TrainInfoHeader(trainInfo.remark)
        }
        TrainScheduleTitleRow(PaddingValues(horizontal = 16.dp))
        Divider(
            thickness = 1.dp,
            color = LocalBusColors.current.divider,
        )
        // Items are addressed by index into listItems, so the list must not change size between
        // counting and lookup within one pass.
        LazyColumn {
            items(trainInfo.listItems.size) { index ->
                when (val item = trainInfo.listItems[index]) {
                    is AdItem -> {
                        // Detach the ad view from a previous parent before AndroidView attaches it again.
                        (item.adView.parent as? ViewGroup)?.removeView(item.adView)
                        // The factory hands back the item's own view instead of creating one,
                        // which is why the detach step above runs on every composition of this
                        // item.
                        AndroidView(
                            factory = { item.adView },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                    is TrainScheduleItem -> {
                        TrainScheduleItemRow(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            item = item,
                        )
                    }
                }
                // A divider follows every entry except the last. For example, three entries get
                // dividers after indices 0 and 1 only.
                if (index != trainInfo.listItems.lastIndex) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = LocalBusColors.current.divider,
                    )
                }
            }
        }
    }
}

/**
 * The default for isLoading is evaluated from NetworkStatus on each call that omits it, and it
 * selects the whole variant below.
 */
@Composable
fun TrainInfoEmptyView(
    isLoading: Boolean = NetworkStatus.create().isNetworkAvailable(),
    onRetryClicked: () -> Unit,
) {
    // When isLoading is true, the empty artwork, texts and a retry label are passed. Otherwise the
    // unavailable artwork and texts are passed with an empty button text, while onButtonClick is
    // wired in both cases.
    BusEmptyViewContent(
        modifier = Modifier.fillMaxSize(),
        iconRes =
            if (isLoading) {
                R.drawable.img_train_info_empty
            } else {
                R.drawable.img_train_info_unavailable
            },
        title =
            if (isLoading) {
                stringResource(R.string.train_info_empty_title)
            } else {
                stringResource(R.string.train_info_unavailable_title)
            },
        subtitle =
            if (isLoading) {
                stringResource(R.string.train_info_empty_message)
            } else {
                stringResource(R.string.train_info_unavailable_message)
            },
        buttonText =
            if (isLoading) {
                stringResource(R.string.retry)
            } else {
                ""
            },
        onButtonClick = onRetryClicked,
    )
}

@Composable
fun TrainInfoHeader(
    text: String,
    animationDurationMillis: Int = 400,
) {
    // Both flags are keyed on text, so a new remark starts collapsed and must re-detect overflow.
    var shouldShowExpandCollapseButton by remember(text) {
        mutableStateOf(false)
    }
    var isHeaderVisible by remember(text) {
        mutableStateOf(false)
    }
    // The collapsed state allows 2 lines and the expanded state allows Int.MAX_VALUE. The value is
    // recomputed only when isHeaderVisible changes.
    val maxTextLines by remember(isHeaderVisible) {
        mutableStateOf(if (isHeaderVisible) Int.MAX_VALUE else 2)
    }

    // Taps do nothing until overflow has been detected, so a remark that fits in two lines never
    // toggles.
    fun toggleTextVisibility() {
        if (shouldShowExpandCollapseButton) {
            isHeaderVisible = !isHeaderVisible
        }
    }
    Row(
        modifier =
            Modifier
                .background(MaterialTheme.colorScheme.surface)
                .animateContentSize(animationSpec = tween(animationDurationMillis))
                .clickable(onClick = ::toggleTextVisibility),
    ) {
        Text(
            text = text,
            modifier =
                Modifier
                    .weight(1.0f, true)
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 0.dp,
                        bottom = 8.dp,
                    ),
            color = LocalBusColors.current.textPrimary,
            fontSize = LocalBusTextStyles.current.body.fontSize,
            lineHeight = LocalBusTextStyles.current.body.lineHeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxTextLines,
            onTextLayout = { textLayoutResult ->
                if (!shouldShowExpandCollapseButton && !isHeaderVisible && textLayoutResult.hasVisualOverflow) {
                    shouldShowExpandCollapseButton = true
                }
            },
        )

        if (shouldShowExpandCollapseButton) {
            TrainInfoChevron(
                expanded = isHeaderVisible,
                durationMillis = animationDurationMillis,
                paddingValues =
                    PaddingValues(
                        start = 8.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = 16.dp,
                    ),
            )
        } else {
            // The Text has zero end padding, so this 16dp spacer supplies the right margin that
            // the chevron's padding provides in the other branch.
            Spacer(
                modifier =
                    Modifier
                        .width(16.dp),
            )
        }
    }
}

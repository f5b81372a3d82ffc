/*
 * Renders a list of stops as a lazy column, or a centred loading indicator while there is nothing
 * to show. PassbyList reads the observed UI data and builds one Stop row per entry, with dividers
 * between rows. Tapping a row passes that stop's route to the caller. When an update arrives with
 * the Reorder reason, the list scrolls to the first item and then calls the reorder callback. Stop
 * uses a ConstraintLayout to place the estimate badge, the route title and the detail text.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.quatador.mobile.client.android.abu.bus.passby.PassByViewModel.UIData as UiData
import com.quatador.mobile.client.android.abu.bus.passby.PassByViewModel.UIData.UpdateReason
import common.R
import estimate.EstimateBadge
import estimate.StopInfo
import estimate.formatDetail
import model.Route
import settings.AppSettings
import theme.LocalAppTypography
import widget.LoadingIndicator

/**
 * If either the UI data or its stops list is null, `let` is skipped and the elvis branch shows the
 * loading indicator instead of the list.
 */
@Composable
private fun PassbyList(
    state: State<UiData?>,
    modifier: Modifier,
    onReorderScrolled: () -> Unit,
    onStopClick: (Route) -> Unit,
) {
    // Holding the latest callback here lets the effect below, which is keyed only on the update
    // reason, call the current lambda without being restarted when the caller passes a new one.
    val currentOnReorderScrolled by rememberUpdatedState(onReorderScrolled)
    state.value?.stops?.let { stops ->
        val lastIndex = stops.size - 1
        // The list state is remembered across recompositions, so the effect can scroll this same
        // list.
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = modifier,
            state = listState,
        ) {
            // Each key joins route id and direction, so the same route in two directions gives two
            // items. Lazy list keys must be unique, so two stops with the same id and direction
            // would clash.
            itemsIndexed(
                items = stops,
                key = { _, stop -> "${stop.route.id}_${stop.route.direction}" },
            ) { index, stop ->
                val isActivity = LocalContext.current is AppCompatActivity
                Stop(
                    modifier = Modifier.clickable { onStopClick(stop.route) }.fillMaxWidth(),
                    stop = stop,
                )
                // With 3 stops lastIndex is 2, so dividers follow items 0 and 1 only, and there is
                // none after the last row.
                if (index != lastIndex) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = colorResource(R.color.divider),
                    )
                }
            }
        }
        // After a reorder the list jumps back to the top before the caller is notified
        LaunchedEffect(state.value?.reason) {
            // The effect relaunches only when the reason value changes, so two Reorder updates in
            // a row do not scroll a second time.
            if (state.value?.reason == UpdateReason.Reorder) {
                listState.scrollToItem(0)
                currentOnReorderScrolled()
            }
        }
    } ?: run {
        // The outer box fills the given space and the inner box centres the indicator inside it.
        Box(
            modifier = modifier.fillMaxSize()
        ) {
            Box(modifier = Modifier.align(Alignment.Center)) {
                LoadingIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

/**
 * When no value is passed, `enabled` is read from AppSettings each time Stop is called, and it is
 * forwarded to EstimateBadge.
 */
@Composable
private fun Stop(
    modifier: Modifier = Modifier,
    stop: StopInfo,
    enabled: Boolean = AppSettings.isEnabled(),
) {
    ConstraintLayout(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .wrapContentHeight()
    ) {
        val (badgeRef, titleRef, detailRef) = createRefs()
        // The badge is linked to both parent edges at the top, so it is centred horizontally at a
        // fixed 82 by 39 dp.
        val badgeModifier = Modifier.constrainAs(badgeRef) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            top.linkTo(parent.top)
            width = Dimension.value(82.dp)
            height = Dimension.value(39.dp)
        }
        // Previews show a fixed time instead of the live estimate badge
        if (LocalInspectionMode.current) {
            Text(
                text = "13:00",
                modifier = badgeModifier,
                textAlign = TextAlign.Center,
            )
        } else {
            EstimateBadge(
                stop.estimate.type,
                stop.estimate.value,
                stop.estimate.text,
                enabled,
                badgeModifier,
            )
        }
        // A null name or destination becomes empty, so a route named "307" with no destination
        // shows "307 - ".
        val name = stop.route.name ?: ""
        val destination = stop.route.destination ?: ""
        Row(
            modifier = Modifier.constrainAs(titleRef) {
                // The title sits 4 dp below the badge and takes the width from the 16 dp start
                // margin to 16 dp before the detail.
                top.linkTo(badgeRef.bottom, margin = 4.dp)
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start, margin = 16.dp)
                end.linkTo(detailRef.start, margin = 16.dp)
                width = Dimension.fillToConstraints
            }
        ) {
            Text(
                text = buildAnnotatedString {
                    // Only the name gets the semibold span colour. The separator and the
                    // destination use the base body style, and the whole title is limited to 2
                    // lines.
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.H(),
                            fontWeight = FontWeight.SemiBold,
                        )
                    ) {
                        append(name)
                    }
                    append(" - ")
                    append(destination)
                },
                modifier = Modifier,
                textAlign = TextAlign.Start,
                maxLines = 2,
                style = LocalAppTypography.current.body,
            )
        }
        // The detail text sits at the bottom end of the row, starting where the title ends, and
        // its text is aligned to the end.
        Text(
            text = formatDetail(LocalContext.current, stop.detail),
            modifier = Modifier.constrainAs(detailRef) {
                start.linkTo(titleRef.end)
                bottom.linkTo(parent.bottom)
                end.linkTo(parent.end)
            },
            color = colorResource(R.color.text_secondary),
            fontSize = 14.sp,
            textAlign = TextAlign.End,
        )
    }
}

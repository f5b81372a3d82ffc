/*
 * Shows the results of a train schedule search. The search condition arrives as a parcelled intent
 * extra, and computed properties read it to build a top bar with the route and a formatted date
 * and time. The view model's state is passed to TrainScheduleResultScreen. onCreate starts the
 * search, onPause calls cancelUpdates, and onResume calls refreshDelays with the current time and
 * logs a screen view. Selecting a page or a train sends a "train_status_click" event, and a train
 * click also opens TrainInfoActivity with that train's id.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import ads.AdConfig.Placement as AdScreenType
import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import kotlinx.parcelize.Parcelize
import res.R
import app.railway.result.TrainScheduleResultScreen
import app.bus.style.BusTopAppBar
import bus.theme.BusTheme
import bus.theme.LocalBusColors
import theme.LocalBusTypography
import app.train.TrainSearchOption
import app.util3.launchActivity
import app.util3.getScreenWidthDp
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import java.text.SimpleDateFormat

class TrainScheduleResultActivity : BaseActivity() {

    companion object {
        private const val DEFAULT_SPACING_DP = 8
        /**
         * start() writes this key and searchConditionLazy reads it, so both must use the same
         * string.
         */
        private const val BundleKeyTrainScheduleSearchCondition = "bundle_key_search_condition"
        /**
         * Passed to the view model as pageSize on the first search.
         */
        private const val INIT_PAGE_SIZE = 100
        /**
         * Packs the whole condition into one Parcelable extra, so callers need no other setup
         * before launching.
         */
        fun start(context: Context, searchCondition: TrainScheduleSearchCondition) {
            val intent = Intent(context, TrainScheduleResultActivity::class.java).apply {
                putExtra(BundleKeyTrainScheduleSearchCondition, searchCondition)
            }
            context.launchActivity(intent)
        }
    }

    /**
     * Lazy, so the intent is first read when a property below is accessed. Every getter then
     * reuses this one result, which is null if the extra is absent.
     */
    private val searchConditionLazy: Lazy<TrainScheduleSearchCondition?> = lazy {
        intent.getParcelableExtra<TrainScheduleSearchCondition>(BundleKeyTrainScheduleSearchCondition)
    }

    /**
     * A missing condition gives empty ids and names, a time of 0L and the Arrival option, so the
     * screen and the search still run.
     */
    private val startStationId: String
        get() = getSearchCondition()?.startStationId ?: ""
    private val startStationName: String
        get() = getSearchCondition()?.startStationName ?: ""
    private val endStationId: String
        get() = getSearchCondition()?.endStationId ?: ""
    private val endStationName: String
        get() = getSearchCondition()?.endStationName ?: ""
    private val timeMillis: Long
        get() = getSearchCondition()?.setTimeMillis ?: 0L
    private val option: TrainSearchOption
        get() = (getSearchCondition()?.option) ?: TrainSearchOption.Arrival

    private fun getSearchCondition() = searchConditionLazy.value

    /**
     * view model
     */
    private val viewModel: TrainScheduleResultViewModel by viewModels {
        // The factory receives an ad view factory tied to this activity's lifecycle.
        TrainScheduleResultViewModel.ViewModelFactory(
            adViewFactory = BusAdViewFactory(this@TrainScheduleResultActivity, lifecycle),
        )
    }

    /**
     * 追蹤點
     */
    private val trackingSite = SpaceId.TrainScheduleV2

    @SuppressLint("UnusedMaterialScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained view model outlives a recreated activity, so it gets this one's ad factory.
        viewModel.adViewFactory = BusAdViewFactory(this, lifecycle)
        setContent {
            BusTheme {
                Scaffold(
                    topBar = {
                        Column {
                            // Creates the formatter on each recomposition with the default locale
                            // and time zone. The pattern yields the date plus a 24-hour time to
                            // the minute, and format() takes the Long millis as a Number.
                            val date = SimpleDateFormat("yyyy-MM-dd HH:mm").format(timeMillis)
                            // The when covers both options with no else, so adding a
                            // TrainSearchOption value makes this a compile error until it is
                            // handled.
                            val dateString = when (option) {
                                TrainSearchOption.Departure -> {
                                    stringResource(R.string.train_schedule_departure_time, date)
                                }

                                TrainSearchOption.Arrival -> {
                                    stringResource(R.string.train_schedule_arrival_time, date)
                                }
                            }
                            // The title joins the two names with " - ". With no condition it shows
                            // only the separator.
                            BusTopAppBar("$startStationName - ${endStationName}")
                            Row(
                                Modifier
                                    .background(MaterialTheme.colorScheme.primary)
                                    .fillMaxWidth(),
                            ) {
                                Spacer(Modifier.width(16.dp))
                                Text(
                                    text = dateString,
                                    modifier = Modifier.padding(bottom = DEFAULT_SPACING_DP.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    fontSize = LocalBusTypography.current.caption.fontSize,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = LocalBusTypography.current.caption.lineHeight,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    },
                ) { innerPadding ->
                    val uiState by viewModel.uiState.observeAsState()
                    // Starts as false and is passed as a State object, not its value, under the
                    // parameter name isFirstPollingFinished.
                    val tabList = viewModel.loading.observeAsState(false)
                    TrainScheduleResultScreen(
                        modifier = Modifier.padding(innerPadding),
                        state = uiState ?: TrainScheduleResultViewModel.ViewState.Loading,
                        isFirstPollingFinished = tabList,
                        onTrainPageSelected = { onStatusClicked(it) },
                        onTrainClicked = { train ->
                            sendStatusClick()
                            TrainInfoActivity.start(this@TrainScheduleResultActivity, train.id)
                        },
                    )
                }
            }
        }

        // Runs on every onCreate call and records the query time separately from the searched
        // time.
        viewModel.search(
            startStationId = startStationId,
            endStationId = endStationId,
            setTimeMillis = timeMillis,
            option = option,
            queryTimeMillis = System.currentTimeMillis(),
            screenType = AdScreenType.TrainScheduleResult,
            maxAdSlotWidth = getScreenWidthDp() - 32,
            pageSize = INIT_PAGE_SIZE,
        )
    }

    /**
     * Paired with onResume: updates are cancelled while the activity is paused, and onResume asks
     * the view model for fresh delays.
     */
    override fun onPause() {
        super.onPause()
        viewModel.cancelUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after the first onCreate, passing the current time.
        viewModel.refreshDelays(System.currentTimeMillis())

        yi13nSendScreenView(Screen.TrainScheduleV2) {
            setSpaceId(trackingSite)
        }
    }

    /**
     * Maps a page index to its filter label through the view model. A null or empty label sends no
     * event.
     */
    private fun onStatusClicked(index: Int) {
        val line: String? = viewModel.getFilterLabel(index)
        if (line != null && line.isNotEmpty()) {
            yi13nSend("train_status_click") {
                setSpaceId(trackingSite)
                extras {
                    // Attaches the label as the SLK parameter.
                    ParamKey.SLK to line
                }
            }
        }
    }

    /**
     * Uses the same event name as onStatusClicked but sends no label extra.
     */
    private fun sendStatusClick() {
        yi13nSend("train_status_click") {
            setSpaceId(trackingSite)
        }
    }

    @Parcelize
    data class TrainScheduleSearchCondition(
        val startStationId: String,
        val startStationName: String,
        val endStationId: String,
        val endStationName: String,
        val setTimeMillis: Long,
        val option: TrainSearchOption,
    ) : Parcelable
}

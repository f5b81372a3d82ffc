/*
 * Hosts the Taiwan travel screen in Compose. onCreate asks the view model to fetch region data,
 * then renders TripScreen with the observed region and the dark-color setting. TripScreen is given
 * callbacks. A page change sends an analytics event with a region key. A route item opens
 * RouteActivityV2, and the other three open the model's ticketUrl, timeUrl or webUrl. onResume
 * logs a screen view under the same space id as the region event.
 */
package com.quatador.mobile.client.android.abu.bus.trip

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.base.BaseActivity
import app.bus.trip.TripViewModel
import app.bus.trip.TripViewModelFactory
import app.bus.trip.TripScreen
import app.network.retrofit.GeoClientHolder
import app.settings.SettingsHelper
import app.settings.AppEnvironment
import app.util3.openUrl
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2

class TripActivity : BaseActivity() {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, TripActivity::class.java)
    }

    /**
     * One space id shared by the region event and the screen view, so both are attributed to the
     * same space.
     */
    private val region = SpaceId.TaiwanTravel

    /**
     * The factory runs lazily, on first access in onCreate, and passes the geo client and whether
     * the environment is Chinese.
     */
    private val viewModel by viewModels<TripViewModel> {
        TripViewModelFactory(
            GeoClientHolder.client,
            AppEnvironment.isChinese()
        )
    }

    /**
     * Titles missing from the table are sent unchanged, so a title "Foo" goes out as region "Foo".
     */
    private fun onPageSelected(pageTitle: String) {
        // Page titles come in Chinese or English; both map to the same region key
        val regionKey = when (pageTitle) {
            "Island" -> "OFF_ISLAND"
            "中部" -> "CENTRAL"
            "北部" -> "NORTHERN"
            "南部" -> "SOUTHERN"
            "東部" -> "EASTERN"
            "離島" -> "OFF_ISLAND"
            "East" -> "EASTERN"
            "West" -> "CENTRAL"
            "North" -> "NORTHERN"
            "South" -> "SOUTHERN"
            else -> pageTitle
        }
        yi13nSend("taiwan_travel_region") {
            setSpaceId(region)
            extras {
                putFromPathKey(EventParam.REGION, regionKey)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called on every onCreate, including recreation after a configuration change, while the
        // same view model instance is kept.
        viewModel.fetchRegion()
        setContent {
            // This local region shadows the space-id field, so inside this block region means the
            // observed State.
            val region = viewModel.region.observeAsState()
            // Collection pauses while the lifecycle is below STARTED and resumes when it returns.
            val isDark = SettingsHelper(this).appColorDarkFlow.collectAsStateWithLifecycle()
            TripScreen(
                region,
                isDark,
                ::onPageSelected,
                { model -> RouteActivityV2.start(this, model.routeKey, model.name) },
                { model -> openUrl(this, model.ticketUrl) },
                { model -> openUrl(this, model.timeUrl) },
                { model -> openUrl(this, model.webUrl) }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Because it is sent from onResume, each return to the foreground logs another screen
        // view.
        yi13nSendScreenView(Screen.TaiwanTravel) {
            setSpaceId(region)
        }
    }
}

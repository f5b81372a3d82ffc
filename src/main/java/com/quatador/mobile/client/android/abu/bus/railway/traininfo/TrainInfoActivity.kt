/*
 * Shows the schedule of one train, whose id arrives as the "trainId" extra that start puts on the
 * intent. onCreate gives the view model a fresh ad factory, asks it to load the train data and
 * renders TrainInfoScreen from its LiveData, with the retry button rerunning the same load. Each
 * resume sends a screen view for the train schedule screen.
 */
package com.quatador.mobile.client.android.abu.bus.railway.traininfo

import ads.AdConfig
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelLazy
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import app.settings.AppEnvironment as AppSettings
import app.railway2.TrainInfoScreen
import app.util3.getScreenWidthDp
import app.util3.launchActivity
import app.util3.yi13nSendScreenView

class TrainInfoActivity : BaseActivity() {
    /**
     * Built through a factory so the view model gets an ad factory when it is first created; later
     * activities replace that factory in onCreate.
     */
    private val viewModel: TrainInfoViewModel by ViewModelLazy(
        TrainInfoViewModel::class,
        { viewModelStore },
        {
            TrainInfoViewModel.TrainInfoViewModelFactory(
                adsService = BusAdViewFactory(this@TrainInfoActivity, lifecycle)
            )
        },
        { defaultViewModelCreationExtras }
    )

    private val screenType = SpaceId.TrainScheduleV2

    private fun fetchTrainInfo() {
        // Throws if the activity was started without the extra, which start always adds.
        val trainId = requireNotNull(intent.getStringExtra("trainId"))
        val lang = if (AppSettings.isChinese()) "zh" else "en"
        // The ad is limited to the screen width less 32 dp, e.g. 328 dp on a 360 dp wide screen.
        val widthDp = this@TrainInfoActivity.getScreenWidthDp() - 32

        viewModel.fetchTrainInfoScreenData(
            trainId = trainId,
            lang = lang,
            screen = AdConfig.Placement.TrainInfo,
            widthDp = widthDp,
            heightDp = 100
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained view model outlives a recreated activity, so it gets this one's ad factory.
        viewModel.adsService = BusAdViewFactory(this, lifecycle)

        // Runs on every creation, including a recreated activity, so the data is loaded again each
        // time.
        fetchTrainInfo()

        setContent {
            val dataState = viewModel.trainInfoState.observeAsState()

            TrainInfoScreen(
                trainDataState = dataState,
                onRetryClicked = remember(this) { ::fetchTrainInfo }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.TrainScheduleV2) {
            setSpaceId(screenType)
        }
    }

    companion object {
        fun start(context: Context, trainId: String) {
            val intent = Intent(context, TrainInfoActivity::class.java)
            intent.putExtra("trainId", trainId)
            context.launchActivity(intent)
        }
    }
}

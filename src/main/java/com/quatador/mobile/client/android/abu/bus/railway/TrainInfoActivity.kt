/*
 * Shows one train's details in a Compose screen backed by TrainInfoViewModel. Callers open it
 * through Launcher.start, which puts the id into the intent as "trainId". onCreate asks the view
 * model to load that train before setting the content, and the screen's retry action runs the same
 * load again. Each onResume sends a screen-view event.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import cc.FeatureFlags
import app.util3.launchActivity
import app.util3.yi13nSendScreenView
import o9.BaseComposeActivity
import app.railway2.TrainInfoScreen
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoViewModel
import wa.PageName
import wa.ScreenId

class TrainInfoActivity : BaseComposeActivity() {

    companion object Launcher {
        fun start(context: Context, trainId: String) {
            val intent = Intent(context, TrainInfoActivity::class.java)
            intent.putExtra("trainId", trainId)
            launchActivity(context, intent)
        }
    }

    /**
     * The viewModels() instance outlives recreation, but onCreate still calls fetchTrainInfo on
     * every creation, so a rotation repeats the load.
     */
    private val viewModel: TrainInfoViewModel by viewModels()

    private val screenName: ScreenId = ScreenId.TrainScheduleV2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fetchTrainInfo()
        setContent {
            val state = viewModel.state
            TrainInfoScreen(
                state = state,
                onRetry = ::fetchTrainInfo
            )
        }
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(pageName = PageName.TrainScheduleV2) {
            setScreenId(screenName)
        }
    }

    private fun fetchTrainInfo() {
        // requireNotNull throws IllegalArgumentException when the "trainId" extra is missing. The
        // language code is "zh" when FeatureFlags.useChinese() is true and "en" otherwise.
        viewModel.loadTrainInfo(
            requireNotNull(intent.getStringExtra("trainId")),
            if (FeatureFlags.useChinese()) "zh" else "en"
        )
    }
}

package app.transit.menu

import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import app.bus.dialog.ChoiceDialog
import app.model.Stop
import app.resources2.R
import app.settings.SettingsHelper
import app.util3.setFragmentResultListener
import app.util3.showFragmentSafely
import com.quatador.mobile.client.android.abu.bus.core.alarm.AlarmService

/**
 * Shared get-on alarm helpers used by [StopActions].
 */
object GetOnAlarm {
    /**
     * An index here equals the option index in the dialog. -1 becomes the upon-arrival option, and
     * every other value is formatted into its label. For example, choosing index 10 schedules with
     * 15.
     */
    private val offsetSeconds = intArrayOf(-1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20)


    private fun onGetOnAlarmResult(activity: AppCompatActivity, result: Bundle) {
        val stop = result.getParcelable<Parcelable>("BUNDLE_KEY_STOP") as? Stop ?: return
        val selected = ChoiceDialog.readSingleSelection(result, Int.MAX_VALUE)
        // Int.MAX_VALUE marks that nothing was selected, so nothing is stored or scheduled.
        if (selected == Int.MAX_VALUE) return
        // selected indexes the same array that built the options, so a reordered array shifts what
        // each choice schedules.
        val alarmOffsetSeconds = offsetSeconds[selected]
        SettingsHelper(activity).lastGetOnAlarmMinutes = alarmOffsetSeconds
        AlarmService.createBusArrival(activity, stop, alarmOffsetSeconds)
    }

    fun registerGetOnListener(appCompatActivity: AppCompatActivity, getOnRequestKey: String) {
        appCompatActivity.supportFragmentManager.setFragmentResultListener(
            getOnRequestKey,
            appCompatActivity
        ) { result -> onGetOnAlarmResult(appCompatActivity, result) }
    }

    /**
     * Show the get-on alarm offset selection dialog for a given stop.
     * The first option (-1) stands for an alarm upon arrival.
     */
    fun showGetOnAlarmDialog(activity: AppCompatActivity, stop: Stop, getOnRequestKey: String) {
        val lastMinutes = SettingsHelper(activity).lastGetOnAlarmMinutes

        var defaultSelection = 0
        val options = ArrayList<String>(offsetSeconds.size)
        var index = 0
        for (seconds in offsetSeconds) {
            // If the saved value matches no entry, defaultSelection stays 0, the upon-arrival
            // option.
            if (lastMinutes == seconds) defaultSelection = index
            options.add(
                if (seconds < 0) activity.getString(R.string.bus_common_get_on_alarm_time_upon_arrival)
                else activity.getString(R.string.bus_common_get_on_alarm_time, seconds)
            )
            index++
        }

        val extras = Bundle().apply {
            putParcelable("BUNDLE_KEY_STOP", stop)
        }

        ChoiceDialog.Builder(getOnRequestKey)
            .setTitleText(stop.stopName)
            .setSingleSelection(options, defaultSelection, showRadioButtons = true)
            .setPositiveText(activity.getString(R.string.bus_common_btn_confirm))
            .setNegativeText(activity.getString(R.string.bus_common_btn_cancel))
            .setExtras(extras)
            .setCancelable(true)
            .build()
            .let { dialog ->
                dialog.showFragmentSafely(activity.supportFragmentManager, "get_on_alarm")
            }
    }
}

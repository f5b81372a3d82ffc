package app.transit.menu

import android.content.Context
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
 * Shared get-off alarm helpers used by [StopActions].
 *
 * This object encapsulates getting configured offsets, scheduling the actual get-off alarm
 * through [AlarmService], and showing the offset-selection dialog.
 */
object GetOffAlarm {
    /**
     * A selected dialog index is used both as a label in bus_update_alarm_time and as an offset
     * here, so the two arrays must list entries in the same order.
     */
    val Context.alarmOffsets: IntArray
        get() = resources.getIntArray(R.array.bus_common_get_off_alarm_time_array)

    fun registerGetOffListener(appCompatActivity: AppCompatActivity, getOffRequestKey: String) {
        appCompatActivity.supportFragmentManager.setFragmentResultListener(
            getOffRequestKey,
            appCompatActivity
        ) { result ->
                val stop = result.getParcelable<Parcelable>("BUNDLE_KEY_STOP") as? Stop ?: return@setFragmentResultListener
                // Int.MAX_VALUE marks that nothing was selected. In that case no offset is saved
                // and no alarm is scheduled.
                val selectedIndex = ChoiceDialog.readSingleSelection(result, Int.MAX_VALUE)
                if (selectedIndex == Int.MAX_VALUE) return@setFragmentResultListener
                val offsets = appCompatActivity.alarmOffsets
                // The index comes from the dialog built over bus_update_alarm_time. If that array
                // is longer than this one, this lookup throws.
                val alarmOffset = offsets[selectedIndex]
                SettingsHelper(appCompatActivity).lastGetOffAlarmMeters = alarmOffset
                AlarmService.createGetOff(appCompatActivity, stop, stop.lon, stop.lat, alarmOffset)
        }
    }

    /**
     * Show the get-off alarm offset selection dialog for a given stop.
     */
    fun showGetOffAlarmDialog(activity: AppCompatActivity, stop: Stop, getOffRequestKey: String) {
        val lastOffset = SettingsHelper(activity).lastGetOffAlarmMeters

        val alarmOffsets = activity.alarmOffsets

        // -1 means the saved offset matches no configured value; the first option is then
        // preselected.
        var defaultSelection = -1

        for (i in alarmOffsets.indices) {
            if (alarmOffsets[i] == lastOffset) {
                defaultSelection = i
                break
            }
        }

        val options = activity.resources.getStringArray(R.array.bus_update_alarm_time)

        val extras = Bundle().apply {
            putParcelable("BUNDLE_KEY_STOP", stop)
        }

        ChoiceDialog.Builder(getOffRequestKey)
            .setSingleSelection(options.toList(), if (defaultSelection != -1) defaultSelection else 0, showRadioButtons = true)
            .setTitleText(stop.stopName)
            .setPositiveText(activity.getString(R.string.bus_common_btn_confirm))
            .setNegativeText(activity.getString(R.string.bus_common_btn_cancel))
            .setExtras(extras)
            .setCancelable(true)
            .build()
            .let { dialog ->
                dialog.showFragmentSafely(activity.supportFragmentManager, "get_off_alarm")
        }
    }
}

package app.settings

import app.network.Environment
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity.SpeechMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each collector re-reads one property and emits it into its StateFlow. A StateFlow skips a value
 * equal to its current one, so observers are notified only when the setting actually changes.
 */
class SettingsHelper() {
    private class SimpleModeCollector(
        private val state: MutableStateFlow<Boolean>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.isSimpleMode2)
        }
    }

    private class LastUpdateVersionCollector(
        private val state: MutableStateFlow<Int?>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            // The flow is typed Int?, so an absent version is published as null.
            state.emit(helper.lastUpdateVersion2)
        }
    }

    private class LocaleCollector(
        private val state: MutableStateFlow<AppLocale>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.locale2)
        }
    }

    private class RetryIntervalCollector(
        private val state: MutableStateFlow<RetryInterval>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.retryInterval2)
        }
    }

    private class SpeechModeCollector(
        private val state: MutableStateFlow<SpeechMode>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.speechMode2)
        }
    }

    private class SpeechVolumeCollector(
        private val state: MutableStateFlow<Int>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.speechVolume2)
        }
    }

    private class UpdateFrequencyCollector(
        private val state: MutableStateFlow<UpdateFrequency>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.updateFrequency2)
        }
    }

    private class DefaultPrefsListener(
        private val helper: SettingsHelper,
        private val key: String
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // Keys with no entry in defaultCollectors are ignored, so a change to an unmapped
            // preference emits nothing.
            helper.defaultCollectors[key]?.invoke()
        }
    }

    private class SettingsPrefsListener(
        private val helper: SettingsHelper,
        private val key: String
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // Keys with no entry in settingsCollectors are ignored, so a change to an unmapped
            // preference emits nothing.
            helper.settingsCollectors[key]?.invoke()
        }
    }

    private class AlarmDurationCollector(
        private val state: MutableStateFlow<AlarmDuration>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.alarmDuration2)
        }
    }

    private class AlarmRingtoneCollector(
        private val state: MutableStateFlow<String?>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            // The flow is typed String?, so a missing ringtone is published as null.
            state.emit(helper.alarmServiceRingtone2)
        }
    }

    private class AlarmTypeCollector(
        private val state: MutableStateFlow<AlarmType>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.alarmType2)
        }
    }

    private class ApiEnvironmentCollector(
        private val state: MutableStateFlow<Environment>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.apiEnvironment2)
        }
    }

}

/*
 * Exposes app settings stored in two SharedPreferences files, the app's default preferences and a
 * private file named "settings", as read-write properties backed by preference delegates. Many
 * settings also get a StateFlow, built lazily the first time it is read: it starts from the stored
 * value and registers a collector under that preference key. Each file's change listener looks up
 * the changed key in its own collector map and re-emits the stored value on the helper's coroutine
 * scope. Flows therefore follow writes from any source only between registerListeners and
 * unregisterListeners. Other methods handle keyed values (per-metro display types and update
 * dates, per-index alarm speech flags), a one-time legacy metro display migration and a randomized
 * next-update time, and nested enums map stored int codes to options and their labels.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.R
import app.bus.contract.Coded
import app.bus.contract.PrefsBooleanDelegate
import app.bus.contract.PrefsEnumOrdinalDelegate
import app.bus.contract.PrefsIntCodedEnumDelegate
import app.bus.contract.PrefsIntDelegate
import app.bus.contract.PrefsLazyDefaultDelegate
import app.bus.contract.PrefsLongDelegate
import app.bus.contract.PrefsStringDelegate
import app.bus.contract.SettingOption
import app.bus.contract.Tagged
import app.coroutines.AppDispatchers
import app.network.Environment as HostEnvironment
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine as Metro
import com.quatador.mobile.client.android.transit.bus.metro.MetroFareOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Calendar
import app.network.Environment
import com.quatador.mobile.client.android.abu.bus.stoptime.SpeechMode

class SettingsHelper(
    private val context: Context,
) {
    companion object

    /**
     * SupervisorJob keeps the scope alive when one launched collector throws, so later preference
     * changes are still delivered.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + AppDispatchers.dispatcher())
    private val defaultPrefs =
        PreferenceManager.getDefaultSharedPreferences(context)

    // Per preference key: pushes the current value into the matching flow.
    private val defaultCollectors =
        mutableMapOf<String, suspend () -> Unit>()
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * inline lambda could be collected and stop firing. Each change launches a coroutine that runs
     * the collector for that key; keys whose flow has never been read have no entry, so nothing is
     * emitted for them.
     */
    private val defaultPrefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            scope.launch {
                defaultCollectors[key]?.invoke()
            }
        }
    /**
     * A private file kept apart from the default preferences; a key's flow must register in the
     * collector map that matches the file its property writes to, or the wrong listener will never
     * see it.
     */
    private val settingsPrefs =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val settingsCollectors =
        mutableMapOf<String, suspend () -> Unit>()
    /**
     * Same as the default-prefs listener but reads settingsCollectors, so it reacts only to keys
     * stored in the settings file.
     */
    private val settingsPrefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            scope.launch {
                settingsCollectors[key]?.invoke()
            }
        }

    /**
     * The value is stored as the enum's Coded int code, with Enabled as the default when nothing
     * is stored.
     */
    var autoUpdateOption by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_enable_autoupdate",
        AutoUpdateOption.Enabled,
    )
    /**
     * Created on first read of autoUpdateOptionFlow: seeds the flow with the current stored value,
     * then registers a collector that re-reads the property and emits it. Writes before this point
     * are covered by the seed; later writes reach the flow only through the listener, and a
     * StateFlow ignores an emit equal to its current value. Every lazy state below follows this
     * pattern.
     */
    private val autoUpdateOptionState: MutableStateFlow<AutoUpdateOption> by lazy {
        val flow = MutableStateFlow(autoUpdateOption)
        defaultCollectors["pref_enable_autoupdate"] = { flow.emit(autoUpdateOption) }
        flow
    }
    /**
     * Returns the same MutableStateFlow object typed as StateFlow, whereas the speech flows
     * further down wrap theirs with asStateFlow.
     */
    val autoUpdateOptionFlow: StateFlow<AutoUpdateOption> by lazy { autoUpdateOptionState }

    var isIncrementUpdateEnabled by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_enable_increment_update",
        false,
    )
    private val incrementUpdateState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isIncrementUpdateEnabled)
        defaultCollectors["pref_enable_increment_update"] = { flow.emit(isIncrementUpdateEnabled) }
        flow
    }
    val isIncrementUpdateEnabledFlow: StateFlow<Boolean> by lazy { incrementUpdateState }

    var isSimpleMode by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_dashboard_simple",
        false,
    )
    private val simpleModeState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isSimpleMode)
        defaultCollectors["pref_dashboard_simple"] = { flow.emit(isSimpleMode) }
        flow
    }
    val isSimpleModeFlow: StateFlow<Boolean> by lazy { simpleModeState }

    /**
     * resolveDefaultLocale runs once while the helper is constructed, so the default reflects the
     * resource value at that moment; apiEnvironment, by contrast, passes its default as a lambda.
     */
    var locale by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_app_locale",
        resolveDefaultLocale(),
    )
    /**
     * True only when a locale was stored explicitly; reading locale alone cannot tell an explicit
     * choice from the resource default.
     */
    val hasAppLocalePref: Boolean
        get() = defaultPrefs.contains("pref_app_locale")
    private val localeState: MutableStateFlow<AppLocale> by lazy {
        val flow = MutableStateFlow(locale)
        defaultCollectors["pref_app_locale"] = { flow.emit(locale) }
        flow
    }
    val localeFlow: StateFlow<AppLocale> by lazy { localeState }

    var appFontSize by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_font_size",
        AppFontSize.Normal,
    )
    private val appFontSizeState: MutableStateFlow<AppFontSize> by lazy {
        val flow = MutableStateFlow(appFontSize)
        defaultCollectors["pref_font_size"] = { flow.emit(appFontSize) }
        flow
    }
    val appFontSizeFlow: StateFlow<AppFontSize> by lazy { appFontSizeState }

    var isLockScreen by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_lock_screen",
        true,
    )
    private val lockScreenState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isLockScreen)
        defaultCollectors["pref_lock_screen"] = { flow.emit(isLockScreen) }
        flow
    }
    val isLockScreenFlow: StateFlow<Boolean> by lazy { lockScreenState }

    var alarmType by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_alarm_type",
        AlarmType.Ringtone,
    )
    private val alarmTypeState: MutableStateFlow<AlarmType> by lazy {
        val flow = MutableStateFlow(alarmType)
        defaultCollectors["pref_alarm_type"] = { flow.emit(alarmType) }
        flow
    }
    val alarmTypeFlow: StateFlow<AlarmType> by lazy { alarmTypeState }

    /**
     * Kept in the settings file, so its collector goes in settingsCollectors. The default is the
     * system default alarm sound URI as a string, resolved during construction.
     */
    var alarmServiceRingtone by PrefsStringDelegate(
        { settingsPrefs },
        "pref_alarm_ringtone",
        defaultRingtoneUri(),
    )
    private val alarmServiceRingtoneState: MutableStateFlow<String> by lazy {
        val flow = MutableStateFlow(alarmServiceRingtone)
        settingsCollectors["pref_alarm_ringtone"] = { flow.emit(alarmServiceRingtone) }
        flow
    }
    val alarmServiceRingtoneFlow: StateFlow<String> by lazy { alarmServiceRingtoneState }

    var alarmDuration by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_alarm_duration",
        AlarmDuration.TwentySeconds,
    )
    private val alarmDurationState: MutableStateFlow<AlarmDuration> by lazy {
        val flow = MutableStateFlow(alarmDuration)
        defaultCollectors["pref_alarm_duration"] = { flow.emit(alarmDuration) }
        flow
    }
    val alarmDurationFlow: StateFlow<AlarmDuration> by lazy { alarmDurationState }

    var updateFrequency by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_frequency",
        UpdateFrequency.TenSeconds,
    )
    private val updateFrequencyState: MutableStateFlow<UpdateFrequency> by lazy {
        val flow = MutableStateFlow(updateFrequency)
        defaultCollectors["pref_frequency"] = { flow.emit(updateFrequency) }
        flow
    }
    val updateFrequencyFlow: StateFlow<UpdateFrequency> by lazy { updateFrequencyState }

    var retryInterval by PrefsIntCodedEnumDelegate(
        { defaultPrefs },
        "pref_retry",
        RetryInterval.OneSecond,
    )
    private val retryIntervalState: MutableStateFlow<RetryInterval> by lazy {
        val flow = MutableStateFlow(retryInterval)
        defaultCollectors["pref_retry"] = { flow.emit(retryInterval) }
        flow
    }
    val retryIntervalFlow: StateFlow<RetryInterval> by lazy { retryIntervalState }

    /**
     * The default is passed as a lambda to PrefsLazyDefaultDelegate rather than as a value
     * computed during construction.
     */
    var apiEnvironment by PrefsLazyDefaultDelegate(
        { defaultPrefs },
        "pref_api_enviroment",
        { HostEnvironment.Production },
    )
    private val apiEnvironmentState: MutableStateFlow<HostEnvironment> by lazy {
        val flow = MutableStateFlow(apiEnvironment)
        defaultCollectors["pref_api_enviroment"] = { flow.emit(apiEnvironment) }
        flow
    }
    val apiEnvironmentFlow: StateFlow<HostEnvironment> by lazy { apiEnvironmentState }

    var isNotificationBreakingEnabled by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_notification_breaking",
        true,
    )
    private val notificationBreakingState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationBreakingEnabled)
        defaultCollectors["pref_notification_breaking"] = { flow.emit(isNotificationBreakingEnabled) }
        flow
    }
    val isNotificationBreakingEnabledFlow: StateFlow<Boolean> by lazy { notificationBreakingState }

    var isNotificationOperationEnabled by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_notification_operation",
        false,
    )
    private val notificationOperationState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationOperationEnabled)
        defaultCollectors["pref_notification_operation"] = { flow.emit(isNotificationOperationEnabled) }
        flow
    }
    val isNotificationOperationEnabledFlow: StateFlow<Boolean> by lazy { notificationOperationState }

    var isNotificationLoyaltyPlantEnabled by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_notification_loyalty_plant",
        true,
    )
    private val notificationLoyaltyPlantState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationLoyaltyPlantEnabled)
        defaultCollectors["pref_notification_loyalty_plant"] = { flow.emit(isNotificationLoyaltyPlantEnabled) }
        flow
    }
    val isNotificationLoyaltyPlantEnabledFlow: StateFlow<Boolean> by lazy { notificationLoyaltyPlantState }

    var isNotificationDebugEnabled by PrefsBooleanDelegate(
        { defaultPrefs },
        "pref_notification_debug",
        false,
    )
    private val notificationDebugState: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationDebugEnabled)
        defaultCollectors["pref_notification_debug"] = { flow.emit(isNotificationDebugEnabled) }
        flow
    }
    val isNotificationDebugEnabledFlow: StateFlow<Boolean> by lazy { notificationDebugState }

    /**
     * Has no flow. The setter is private, so the value changes only through scheduleNextUpdate,
     * and clearNextUpdateDate removes the key; 0 is used when nothing is stored.
     */
    var nextUpdateDateTimeMillis by PrefsLongDelegate(
        { settingsPrefs },
        "sets_next_update_date",
        0L,
    )
        private set
    var lastUpdateVersion by PrefsIntDelegate(
        { settingsPrefs },
        "sets_last_update_version",
        0,
    )
    private val lastUpdateVersionState: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(lastUpdateVersion)
        settingsCollectors["sets_last_update_version"] = { flow.emit(lastUpdateVersion) }
        flow
    }
    val lastUpdateVersionFlow: StateFlow<Int> by lazy { lastUpdateVersionState }

    /**
     * Defaults are 2 and 500; neither this nor lastGetOffAlarmMeters has a flow.
     */
    var lastGetOnAlarmMinutes by PrefsIntDelegate(
        { settingsPrefs },
        "sets_last_geton_minutes",
        2,
    )
    var lastGetOffAlarmMeters by PrefsIntDelegate(
        { settingsPrefs },
        "sets_last_getoff_meters",
        500,
    )
    var currentDbLang by PrefsLazyDefaultDelegate(
        { settingsPrefs },
        "sets_current_db_lang",
        { AppLocale.Chinese },
    )
    /**
     * Empty string when no filter is stored.
     */
    var providersFilter by PrefsStringDelegate(
        { settingsPrefs },
        "pref_providers_filter",
        "",
    )
    /**
     * The default depends on AppEnvironment.region through Metro.forRegion and is supplied as a
     * lambda.
     */
    var metroCity by PrefsLazyDefaultDelegate(
        { settingsPrefs },
        "pref_metro_city",
        { Metro.forRegion(AppEnvironment.region) },
    )
    /**
     * Stored with PrefsEnumOrdinalDelegate, unlike the Coded enums above, which store an explicit
     * code.
     */
    var bikeMapDisplayLayer by PrefsEnumOrdinalDelegate(
        { settingsPrefs },
        "pref_bike_display_type",
        BikeMapDisplayLayer.Normal,
    )
    private val bikeMapDisplayLayerState: MutableStateFlow<BikeMapDisplayLayer> by lazy {
        val flow = MutableStateFlow(bikeMapDisplayLayer)
        settingsCollectors["pref_bike_display_type"] = { flow.emit(bikeMapDisplayLayer) }
        flow
    }
    val bikeMapDisplayLayerFlow: StateFlow<BikeMapDisplayLayer> by lazy { bikeMapDisplayLayerState }

    var bikeStationDisplay by PrefsEnumOrdinalDelegate(
        { settingsPrefs },
        "pref_bike_display_layer",
        BikeStationDisplay.Occupied,
    )
    private val bikeStationDisplayState: MutableStateFlow<BikeStationDisplay> by lazy {
        val flow = MutableStateFlow(bikeStationDisplay)
        settingsCollectors["pref_bike_display_layer"] = { flow.emit(bikeStationDisplay) }
        flow
    }
    val bikeStationDisplayFlow: StateFlow<BikeStationDisplay> by lazy { bikeStationDisplayState }

    var appColorDark by PrefsIntDelegate(
        { settingsPrefs },
        "pref_app_color_dark",
        defaultAppColorDark(),
    )
    /**
     * Typed as a read-only StateFlow, yet the collector captures the local mutable reference, so
     * it can still emit.
     */
    private val appColorDarkState: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorDark)
        settingsCollectors["pref_app_color_dark"] = { flow.emit(appColorDark) }
        flow
    }
    val appColorDarkFlow: StateFlow<Int> by lazy { appColorDarkState }

    var appColorLight by PrefsIntDelegate(
        { settingsPrefs },
        "pref_app_color_light",
        defaultAppColorLight(),
    )
    private val appColorLightState: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorLight)
        settingsCollectors["pref_app_color_light"] = { flow.emit(appColorLight) }
        flow
    }
    val appColorLightFlow: StateFlow<Int> by lazy { appColorLightState }

    /**
     * Private and read-only: writes go through setSpeechVolume, and the flow starts from -1 when
     * nothing is stored. Callers wanting a different fallback use getSpeechVolumeOr.
     */
    private val speechVolume by PrefsIntDelegate(
        { settingsPrefs },
        "speech_volumn",
        -1,
    )
    private val speechVolumeState: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(speechVolume)
        settingsCollectors["speech_volumn"] = { flow.emit(speechVolume) }
        flow
    }
    /**
     * asStateFlow wraps the state, so callers get a read-only view rather than the mutable object.
     */
    val speechVolumeFlow: StateFlow<Int> by lazy { speechVolumeState.asStateFlow() }

    var speechMode by PrefsEnumOrdinalDelegate(
        { settingsPrefs },
        "speech_options_mode",
        SpeechMode.WHEN_CHANGED,
    )
    private val speechModeState: MutableStateFlow<SpeechMode> by lazy {
        val flow = MutableStateFlow(speechMode)
        settingsCollectors["speech_options_mode"] = { flow.emit(speechMode) }
        flow
    }
    val speechModeFlow: StateFlow<SpeechMode> by lazy { speechModeState.asStateFlow() }

    /**
     * Removes both color keys in one editor session; if the color flows exist, they re-emit
     * through the settings listener.
     */
    fun clearAppColorPrefs() {
        settingsPrefs.edit { remove("pref_app_color_dark").remove("pref_app_color_light") }
    }

    fun clearNextUpdateDate() {
        settingsPrefs.edit { remove("sets_next_update_date") }
    }

    /**
     * Converts each metro's old int display index into the v2 string key, but only when the old
     * key exists. The index is adjusted (Kaohsiung 4 becomes 0, Taipei 1 becomes 0, others are
     * kept), turned into a MetroFareOption, saved by name, and then the old key is removed. After
     * removal a second call finds no old key and does nothing. The apply here is Kotlin's scope
     * function, which makes settingsPrefs the receiver of contains and edit.
     */
    fun migrateLegacyMetroDisplay() {
        settingsPrefs.apply {
            if (contains(legacyMetroDisplayKey(Metro.KAOHSIUNG))) {
                val kaohsiung = MetroFareOption.createKaohsiungByIndex(
                    getLegacyMetroDisplayType(Metro.KAOHSIUNG).let { if (it == 4) 0 else it },
                )
                saveMetroDisplayType(kaohsiung)
                edit { remove(legacyMetroDisplayKey(Metro.KAOHSIUNG)) }
            }

            if (contains(legacyMetroDisplayKey(Metro.TAIPEI))) {
                val taipei = MetroFareOption.createTaipeiByIndex(
                    getLegacyMetroDisplayType(Metro.TAIPEI).let { if (it == 1) 0 else it },
                )
                saveMetroDisplayType(taipei)
                edit { remove(legacyMetroDisplayKey(Metro.TAIPEI)) }
            }
        }
    }

    /**
     * Math.random lies in [0,1), so randomSeconds ranges from 3600 to 7199 and the next update
     * falls between one and just under two hours from now. Example: 0.5 gives 1800 + 3600 = 5400
     * seconds, 90 minutes ahead.
     */
    fun scheduleNextUpdate() {
        val baseInterval = 3600
        val randomSeconds = (60.0 * 60.0 * Math.random()).toInt() + baseInterval
        val updateTime = Calendar.getInstance()
        updateTime.add(Calendar.SECOND, randomSeconds)
        nextUpdateDateTimeMillis = updateTime.timeInMillis
    }

    /**
     * Writes the key directly; the speechVolume flow picks up the new value through the settings
     * listener once listeners are registered.
     */
    fun setSpeechVolume(volume: Int) {
        settingsPrefs.edit { putInt("speech_volumn", volume) }
    }

    /**
     * Bypasses the property's -1 default, so the caller chooses the fallback for a missing key.
     */
    fun getSpeechVolumeOr(default: Int): Int {
        return settingsPrefs.getInt("speech_volumn", default)
    }

    /**
     * Each index has its own boolean key, e.g. index 2 uses pref_alarm_speech2.
     */
    fun setAlarmSpeechEnabled(enabled: Boolean, index: Int) {
        settingsPrefs.edit { putBoolean("pref_alarm_speech$index", enabled) }
    }

    /**
     * An index that was never set reads as false.
     */
    fun isAlarmSpeechEnabled(index: Int): Boolean {
        return settingsPrefs.getBoolean("pref_alarm_speech$index", false)
    }

    /**
     * Read-then-write: the first toggle on an unset index stores true.
     */
    fun toggleAlarmSpeech(index: Int) {
        setAlarmSpeechEnabled(!isAlarmSpeechEnabled(index), index)
    }

    /**
     * Empty string when no display type is stored; the elvis operator covers getString's nullable
     * return.
     */
    fun getMetroDisplayType(metro: Metro): String {
        return settingsPrefs.getString(metroDisplayKey(metro), "") ?: ""
    }

    /**
     * Keys are per metro id; 0 means no update date was ever stored for that metro.
     */
    fun getMetroUpdateDate(metro: Metro): Long {
        return settingsPrefs.getLong("pref_metro_update_date_${metro.id}", 0L)
    }

    fun setMetroUpdateDate(metro: Metro, date: Long) {
        settingsPrefs.edit { putLong("pref_metro_update_date_${metro.id}", date) }
    }

    /**
     * Stores the option's selected name under the v2 key of the option's own metro, which is the
     * format getMetroDisplayType reads back.
     */
    fun saveMetroDisplayType(display: MetroFareOption) {
        settingsPrefs.edit {
            putString(
                metroDisplayKey(display.metro),
                display.getSelectedName(),
            )
        }
    }

    /**
     * Resolved from resources on every call, so isAppColorChanged compares against the current
     * resource color rather than a cached one.
     */
    private fun defaultAppColorDark(): Int =
        ContextCompat.getColor(context, R.color.colorPrimaryDark)

    private fun defaultAppColorLight(): Int =
        ContextCompat.getColor(context, R.color.colorPrimary)

    /**
     * RingtoneManager's default alarm URI, converted to a string for storage.
     */
    private fun defaultRingtoneUri(): String =
        RingtoneManager
            .getDefaultUri(
                RingtoneManager.TYPE_ALARM,
            )
            .toString()

    /**
     * True when either stored color differs from its resource color; false only when both match.
     */
    fun isAppColorChanged(): Boolean =
        appColorDark != defaultAppColorDark() ||
                appColorLight != defaultAppColorLight()

    private fun legacyMetroDisplayKey(metro: Metro): String =
        "pref_metro_display_type_${metro.id}"

    /**
     * Reads the old int format. migrateLegacyMetroDisplay checks contains first, so the default of
     * 3 never applies there.
     */
    private fun getLegacyMetroDisplayType(metro: Metro): Int {
        return settingsPrefs.getInt(legacyMetroDisplayKey(metro), 3)
    }

    /**
     * The v2 key holds a string name instead of the legacy int index, so the two formats never
     * share a key.
     */
    private fun metroDisplayKey(metro: Metro): String =
        "pref_metro_display_type_v2_${metro.id}"

    /**
     * Matches the integer resource metro_res against each AppLocale code: 1 yields English, 0
     * yields Chinese, and any other value falls back to Chinese.
     */
    fun resolveDefaultLocale(): AppLocale {
        val resIndex = context.resources.getInteger(R.integer.metro_res)
        return AppLocale.entries.firstOrNull { it.code == resIndex }
            ?: AppLocale.Chinese
    }

    /**
     * code is what the int-coded delegate stores and also the index into app_locale_entries, so
     * that array must list labels in code order.
     */
    enum class AppLocale(
        override val code: Int,
        override val tag: String,
    ) : Coded, Tagged, SettingOption {
        Chinese(0, "zh"),
        English(1, "en");

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.app_locale_entries)[code] }

        private val languageTag: String = tag
    }

    /**
     * Codes 0 to 2 also serve as indexes into auto_update_entries.
     */
    enum class AutoUpdateOption(override val code: Int) : Coded, SettingOption {
        Disabled(0),
        Enabled(1),
        EnabledWifiOnly(2);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.auto_update_entries)[code] }
    }

    /**
     * Codes 0 to 2 also serve as indexes into alarm_type_entries.
     */
    enum class AlarmType(override val code: Int) : Coded, SettingOption {
        Ringtone(0),
        Vibrate(1),
        RingtoneAndVibrate(2);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.alarm_type_entries)[code] }
    }

    /**
     * The code is the duration in seconds. The label index is code / 10 - 1, so TwentySeconds (20)
     * reads entry 1, and its millis is 20000.
     */
    enum class AlarmDuration(override val code: Int) : Coded, SettingOption {
        TenSeconds(10),
        TwentySeconds(20),
        ThirtySeconds(30),
        FortySeconds(40),
        FiftySeconds(50),
        SixtySeconds(60);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.alarm_duration_entries)[code / 10 - 1] }

        val millis: Long = code * 1000L

        val seconds: Int = code
    }

    /**
     * Same mapping as AlarmDuration: FortySeconds (40) reads entry 3 of update_frequency_entries,
     * and seconds equals the code.
     */
    enum class UpdateFrequency(override val code: Int) : Coded, SettingOption {
        TenSeconds(10),
        TwentySeconds(20),
        ThirtySeconds(30),
        FortySeconds(40),
        FiftySeconds(50),
        SixtySeconds(60);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.update_frequency_entries)[code / 10 - 1] }

        val seconds: Int = code
    }

    /**
     * The label index is code / 2 with integer division: 1 gives 0, 3 gives 1 and 5 gives 2, so
     * the three codes map to consecutive entries.
     */
    enum class RetryInterval(override val code: Int) : Coded, SettingOption {
        OneSecond(1),
        ThreeSeconds(3),
        FiveSeconds(5);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.retry_interval_entries)[code / 2] }

        private val seconds: Int = code
    }

    /**
     * Codes 0 to 2 also serve as indexes into font_size_entries.
     */
    enum class AppFontSize(override val code: Int) : Coded, SettingOption {
        Normal(0),
        Large(1),
        Huge(2);

        override val labelProvider: (Context) -> String =
            { it.resources.getStringArray(R.array.font_size_entries)[code] }
    }

    /**
     * Labels are string resource ids rather than array indexes, and these enums carry no code.
     */
    enum class BikeMapDisplayLayer(val labelRes: Int) {
        Normal(R.string.bike_map_layer_normal),
        Hybrid(R.string.bike_map_layer_hybrid),
        Satellite(R.string.bike_map_layer_satellite),
    }

    enum class BikeStationDisplay(val labelRes: Int) {
        Occupied(R.string.bike_station_occupied),
        Free(R.string.bike_station_free),
    }

    /**
     * Stops updates to every flow; flows already created keep their last value until
     * registerListeners is called again.
     */
    fun unregisterListeners() {
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.unregisterOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    /**
     * Until this runs, each flow holds only the value read when it was created.
     */
    fun registerListeners() {
        defaultPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.registerOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    // Names the rest of the app reads these settings under.
    val alarmDuration2 get() = alarmDuration
    val alarmServiceRingtone2 get() = alarmServiceRingtone
    val alarmType2 get() = alarmType
    val apiEnvironment2 get() = apiEnvironment
    val appColorDark2 get() = appColorDark
    val appColorLight2 get() = appColorLight
    val appFontSize2 get() = appFontSize
    val autoUpdateOption2 get() = autoUpdateOption
    val bikeMapDisplayLayer2 get() = bikeMapDisplayLayer
    val bikeStationDisplay2 get() = bikeStationDisplay
    val isIncrementUpdateEnabled2 get() = isIncrementUpdateEnabled
    val isLockScreen2 get() = isLockScreen
    val isNotificationBreakingEnabled2 get() = isNotificationBreakingEnabled
    val isNotificationDebugEnabled2 get() = isNotificationDebugEnabled
    val isNotificationLoyaltyPlantEnabled2 get() = isNotificationLoyaltyPlantEnabled
    val isNotificationOperationEnabled2 get() = isNotificationOperationEnabled
    val isSimpleMode2 get() = isSimpleMode
    val lastGetOffAlarmMeters2 get() = lastGetOffAlarmMeters
    val lastUpdateVersion2 get() = lastUpdateVersion
    val locale2 get() = locale
    /**
     * Returns the current locale, the same value as locale2.
     */
    fun getPodcastConfig() = locale
    val providersFilter2 get() = providersFilter
    val retryInterval2 get() = retryInterval
    val speechMode2 get() = speechMode
    val updateFrequency2 get() = updateFrequency
    private val speechVolume2 get() = speechVolume
    /**
     * Alias of isSimpleModeFlow.
     */
    val simpleModeFlow get() = isSimpleModeFlow

    /**
     * When invoked, emits the helper's current simple-mode value into the given state; the other
     * collector classes below have the same shape for their own settings.
     */
    private class SimpleModeCollector(
        private val state: MutableStateFlow<Boolean>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.isSimpleMode2)
        }
    }

    /**
     * The state holds Int?, a wider type than the Int used by lastUpdateVersionFlow.
     */
    private class LastUpdateVersionCollector(
        private val state: MutableStateFlow<Int?>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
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

    /**
     * Reads through the private speechVolume2, so it sees the property's -1 default rather than a
     * caller-chosen fallback.
     */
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

    /**
     * Looks up the collector for key in the helper's defaultCollectors and runs it; a key with no
     * registered flow does nothing.
     */
    private class DefaultPrefsListener(
        private val helper: SettingsHelper,
        private val key: String
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            helper.defaultCollectors[key]?.invoke()
        }
    }

    /**
     * Same lookup as DefaultPrefsListener, but against settingsCollectors.
     */
    private class SettingsPrefsListener(
        private val helper: SettingsHelper,
        private val key: String
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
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

    /**
     * The state holds a nullable String, although the ringtone property's own flow is non-null.
     */
    private class AlarmRingtoneCollector(
        private val state: MutableStateFlow<String?>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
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

    /**
     * Environment here is the same imported type that apiEnvironment uses under the
     * HostEnvironment alias.
     */
    private class ApiEnvironmentCollector(
        private val state: MutableStateFlow<Environment>,
        private val helper: SettingsHelper
    ) {
        suspend operator fun invoke() {
            state.emit(helper.apiEnvironment2)
        }
    }
}

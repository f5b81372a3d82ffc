/*
 * Builds the settings screen as one vertically scrolling lazy list of thirteen keyed sections. The
 * constructor stores every State holder and callback. invoke opens a full-size LazyColumn and,
 * inside its builder, passes all of them plus the LazyListScope to addSections. addSections adds
 * each section with scope.item and gives it only the states and callbacks it uses. Most sections
 * are objects that are themselves composable LazyItemScope functions; the widget section is a
 * lambda. Neither method reads any State value, so values are read only by the section code they
 * are forwarded to, and the account state and notificationSettings each reach two sections.
 */
package settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateState
import com.quatador.mobile.platform.phoenix.core.c2
import settings.download.DownloadDatabaseUseCase.DownloadState
import app.network.Environment
import app.settings.NotificationSettings
import app.settings.SettingsHelper.AlarmDuration
import app.settings.SettingsHelper.AlarmType
import app.settings.SettingsHelper.AppFontSize
import app.settings.SettingsHelper.AppLocale
import app.settings.SettingsHelper.AutoUpdateOption
import app.settings.SettingsHelper.RetryInterval
import app.settings.SettingsHelper.UpdateFrequency

/**
 * Holds one State holder or callback per setting, plus plain values (showDebug, versionName and
 * the nullable notificationSettings) that stay fixed for this instance. It implements a
 * no-argument composable function type, so an instance can be passed or called wherever such
 * content is expected.
 */
internal class SettingsContent(
    private val account: androidx.compose.runtime.State<c2?>,
    private val onHeaderClick: () -> Unit,
    private val onAccountRefresh: () -> Unit,
    private val onAccountSwitch: () -> Unit,
    private val onAccountRemove: () -> Unit,
    private val accountEnabled: androidx.compose.runtime.State<Boolean>,
    private val onSyncNow: () -> Unit,
    private val autoUpdateOption: androidx.compose.runtime.State<AutoUpdateOption>,
    private val onAutoUpdateOptionChange: (AutoUpdateOption) -> Unit,
    private val incrementUpdate: androidx.compose.runtime.State<Boolean>,
    private val onIncrementUpdateChange: (Boolean) -> Unit,
    private val simpleMode: androidx.compose.runtime.State<Boolean>,
    private val onSimpleModeChange: (Boolean) -> Unit,
    private val appLocale: androidx.compose.runtime.State<AppLocale>,
    private val onAppLocaleChange: (AppLocale) -> Unit,
    private val onLanguageClick: () -> Unit,
    private val appFontSize: androidx.compose.runtime.State<AppFontSize>,
    private val onAppFontSizeChange: (AppFontSize) -> Unit,
    private val lockScreen: androidx.compose.runtime.State<Boolean>,
    private val onLockScreenChange: (Boolean) -> Unit,
    private val downloadState: androidx.compose.runtime.State<DownloadState>,
    private val onDownloadLocaleChange: (AppLocale) -> Unit,
    private val onDownloadClick: () -> Unit,
    private val alarmType: androidx.compose.runtime.State<AlarmType>,
    private val onAlarmTypeChange: (AlarmType) -> Unit,
    private val alarmDuration: androidx.compose.runtime.State<AlarmDuration>,
    private val onAlarmDurationChange: (AlarmDuration) -> Unit,
    private val onAlarmTestClick: () -> Unit,
    private val updateFrequency: androidx.compose.runtime.State<UpdateFrequency>,
    private val onUpdateFrequencyChange: (UpdateFrequency) -> Unit,
    private val retryInterval: androidx.compose.runtime.State<RetryInterval>,
    private val onRetryIntervalChange: (RetryInterval) -> Unit,
    private val realtimeEnabled: androidx.compose.runtime.State<Boolean>,
    private val onRealtimeEnabledChange: (Boolean) -> Unit,
    private val notificationEnabled: androidx.compose.runtime.State<Boolean>,
    private val onNotificationEnabledChange: (Boolean) -> Unit,
    private val showDebug: Boolean,
    private val loyaltyReminder: androidx.compose.runtime.State<Boolean>,
    private val onLoyaltyReminderChange: (Boolean) -> Unit,
    private val optInEnabled: androidx.compose.runtime.State<Boolean>,
    private val onOptInChange: (Boolean) -> Unit,
    private val notificationSettings: NotificationSettings?,
    private val onClearData: () -> Unit,
    private val onClearCache: () -> Unit,
    private val updateState: androidx.compose.runtime.State<UpdateState>,
    private val updateCount: androidx.compose.runtime.State<Int>,
    private val onUpdateStateChange: (UpdateState) -> Unit,
    private val onOthersA: () -> Unit,
    private val onOthersB: () -> Unit,
    private val onOthersC: () -> Unit,
    private val onLegalA: () -> Unit,
    private val onLegalB: () -> Unit,
    private val versionName: String,
    private val onLegalC: () -> Unit,
    private val onDebugA: () -> Unit,
    private val environment: androidx.compose.runtime.State<Environment>,
    private val onEnvironmentChange: (Environment) -> Unit,
    private val onDebugB: () -> Unit,
    private val onDebugC: () -> Unit,
    private val onDebugD: () -> Unit
) : @androidx.compose.runtime.Composable () -> Unit {
    // Adds one list item per settings section, in display order.
    private fun addSections(
        account: androidx.compose.runtime.State<c2?>,
        onHeaderClick: () -> Unit,
        onAccountRefresh: () -> Unit,
        onAccountSwitch: () -> Unit,
        onAccountRemove: () -> Unit,
        accountEnabled: androidx.compose.runtime.State<Boolean>,
        onSyncNow: () -> Unit,
        autoUpdateOption: androidx.compose.runtime.State<AutoUpdateOption>,
        onAutoUpdateOptionChange: (AutoUpdateOption) -> Unit,
        incrementUpdate: androidx.compose.runtime.State<Boolean>,
        onIncrementUpdateChange: (Boolean) -> Unit,
        simpleMode: androidx.compose.runtime.State<Boolean>,
        onSimpleModeChange: (Boolean) -> Unit,
        appLocale: androidx.compose.runtime.State<AppLocale>,
        onAppLocaleChange: (AppLocale) -> Unit,
        onLanguageClick: () -> Unit,
        appFontSize: androidx.compose.runtime.State<AppFontSize>,
        onAppFontSizeChange: (AppFontSize) -> Unit,
        lockScreen: androidx.compose.runtime.State<Boolean>,
        onLockScreenChange: (Boolean) -> Unit,
        downloadState: androidx.compose.runtime.State<DownloadState>,
        onDownloadLocaleChange: (AppLocale) -> Unit,
        onDownloadClick: () -> Unit,
        alarmType: androidx.compose.runtime.State<AlarmType>,
        onAlarmTypeChange: (AlarmType) -> Unit,
        alarmDuration: androidx.compose.runtime.State<AlarmDuration>,
        onAlarmDurationChange: (AlarmDuration) -> Unit,
        onAlarmTestClick: () -> Unit,
        updateFrequency: androidx.compose.runtime.State<UpdateFrequency>,
        onUpdateFrequencyChange: (UpdateFrequency) -> Unit,
        retryInterval: androidx.compose.runtime.State<RetryInterval>,
        onRetryIntervalChange: (RetryInterval) -> Unit,
        realtimeEnabled: androidx.compose.runtime.State<Boolean>,
        onRealtimeEnabledChange: (Boolean) -> Unit,
        notificationEnabled: androidx.compose.runtime.State<Boolean>,
        onNotificationEnabledChange: (Boolean) -> Unit,
        showDebug: Boolean,
        loyaltyReminder: androidx.compose.runtime.State<Boolean>,
        onLoyaltyReminderChange: (Boolean) -> Unit,
        optInEnabled: androidx.compose.runtime.State<Boolean>,
        onOptInChange: (Boolean) -> Unit,
        notificationSettings: NotificationSettings?,
        onClearData: () -> Unit,
        onClearCache: () -> Unit,
        updateState: androidx.compose.runtime.State<UpdateState>,
        updateCount: androidx.compose.runtime.State<Int>,
        onUpdateStateChange: (UpdateState) -> Unit,
        onOthersA: () -> Unit,
        onOthersB: () -> Unit,
        onOthersC: () -> Unit,
        onLegalA: () -> Unit,
        onLegalB: () -> Unit,
        versionName: String,
        onLegalC: () -> Unit,
        onDebugA: () -> Unit,
        environment: androidx.compose.runtime.State<Environment>,
        onEnvironmentChange: (Environment) -> Unit,
        onDebugB: () -> Unit,
        onDebugC: () -> Unit,
        onDebugD: () -> Unit,
        scope: LazyListScope
    ) {
        // Keys are strings that must stay unique across this list, because LazyColumn rejects
        // duplicate keys. The list also uses the keys to keep the scroll position and item state
        // attached to the same section when the list changes. contentType is null for every item
        // added here.
        scope.item("account header", null, SettingsItemSessionActions(
                account,
                onHeaderClick,
                onAccountRefresh
            )
        )
        // Receives the same account State holder as the header item above, so both sections are
        // driven by one value, which may be null.
        scope.item("account", null, SettingsItemSessionToggle(
                account,
                onAccountSwitch,
                onAccountRemove,
                accountEnabled,
                onSyncNow
            )
        )
        // The only section built from an inline lambda instead of a section object; it takes no
        // state or callbacks from this class.
        scope.item("widget", null) { showSettingsWidgetCategory() }
        // Each value is paired with its change callback. Nothing here calls a callback or writes
        // to a State; both are only forwarded.
        scope.item("data", null, SettingsItemToggleSelection(
                autoUpdateOption,
                onAutoUpdateOptionChange,
                incrementUpdate,
                onIncrementUpdateChange
            )
        )
        // Carries the largest group of arguments: the simpleMode, appFontSize and lockScreen
        // value/callback pairs, the appLocale pair with its extra language click, and the download
        // state with its own locale-change and click callbacks. Download locale changes go through
        // onDownloadLocaleChange, not onAppLocaleChange.
        scope.item("ui options", null, SettingsItemMultiState(
                simpleMode,
                onSimpleModeChange,
                appLocale,
                onAppLocaleChange,
                onLanguageClick,
                appFontSize,
                onAppFontSizeChange,
                lockScreen,
                onLockScreenChange,
                downloadState,
                onDownloadLocaleChange,
                onDownloadClick
            )
        )
        // Two typed selections with their setters, plus a test action that takes no argument.
        scope.item("alarm", null, SettingsItemTwoSelections(
                alarmType,
                onAlarmTypeChange,
                alarmDuration,
                onAlarmDurationChange,
                onAlarmTestClick
            )
        )
        // UpdateFrequency and RetryInterval are distinct types, so the compiler rejects a swap of
        // these two pairs.
        scope.item("realtime", null, SettingsItemPairedSelections(
                updateFrequency,
                onUpdateFrequencyChange,
                retryInterval,
                onRetryIntervalChange
            )
        )
        // The only item that receives showDebug, as a plain Boolean fixed for this instance.
        // notificationSettings may be null and is passed as is; the debugging section below
        // receives the same reference.
        scope.item("notification", null, SettingsItemToggleChain(
                realtimeEnabled,
                onRealtimeEnabledChange,
                notificationEnabled,
                onNotificationEnabledChange,
                showDebug,
                loyaltyReminder,
                onLoyaltyReminderChange,
                optInEnabled,
                onOptInChange,
                notificationSettings
            )
        )
        // Both arguments are () -> Unit, so their order alone decides which control gets which
        // action, and no type check catches a swap.
        scope.item("clear data", null, SettingsItemTwoActions(
                onClearData,
                onClearCache
            )
        )
        // InformationSection forwards these three arguments unchanged to the information category.
        scope.item("information", null, InformationSection(
                updateState,
                updateCount,
                onUpdateStateChange
            )
        )
        // Three actions of the same type, so positional order alone wires them.
        scope.item("others", null, SettingsItemThreeActions(
                onOthersA,
                onOthersB,
                onOthersC
            )
        )
        // versionName is a String property, not a State, so showing a different version string
        // takes a new SettingsContent instance. onDebugA goes to this legal section, not to the
        // debugging one.
        scope.item("legal", null, SettingsItemActionsWithText(
                onLegalA,
                onLegalB,
                versionName,
                onLegalC,
                onDebugA
            )
        )
        // The last item. Like every other item here, it is added unconditionally, with no check of
        // showDebug. It gets the environment pair, three debug actions and notificationSettings
        // again.
        scope.item("debugging", null, SettingsItemSelectionWithActions(
                notificationSettings,
                environment,
                onEnvironmentChange,
                onDebugB,
                onDebugC,
                onDebugD
            )
        )
    }

    // Neither this method nor addSections reads a State value, so a change in a forwarded value is
    // observed only where the section code reads it.
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // The list takes all the width and height its parent offers.
        val modifier = Modifier.fillMaxSize()
        // The builder below registers all thirteen items, but LazyColumn composes only the items
        // in or near the viewport. A section's content therefore first runs when it is scrolled
        // into view.
        LazyColumn(modifier = modifier) {
            // Arguments are positional and many share a type, such as the () -> Unit callbacks and
            // the State<Boolean> flags. This list must follow the parameter order of addSections
            // exactly, because a shift would still compile yet wire controls to the wrong
            // callbacks. The trailing this is the builder's LazyListScope, on which addSections
            // adds the items.
            addSections(
                account,
                onHeaderClick,
                onAccountRefresh,
                onAccountSwitch,
                onAccountRemove,
                accountEnabled,
                onSyncNow,
                autoUpdateOption,
                onAutoUpdateOptionChange,
                incrementUpdate,
                onIncrementUpdateChange,
                simpleMode,
                onSimpleModeChange,
                appLocale,
                onAppLocaleChange,
                onLanguageClick,
                appFontSize,
                onAppFontSizeChange,
                lockScreen,
                onLockScreenChange,
                downloadState,
                onDownloadLocaleChange,
                onDownloadClick,
                alarmType,
                onAlarmTypeChange,
                alarmDuration,
                onAlarmDurationChange,
                onAlarmTestClick,
                updateFrequency,
                onUpdateFrequencyChange,
                retryInterval,
                onRetryIntervalChange,
                realtimeEnabled,
                onRealtimeEnabledChange,
                notificationEnabled,
                onNotificationEnabledChange,
                showDebug,
                loyaltyReminder,
                onLoyaltyReminderChange,
                optInEnabled,
                onOptInChange,
                notificationSettings,
                onClearData,
                onClearCache,
                updateState,
                updateCount,
                onUpdateStateChange,
                onOthersA,
                onOthersB,
                onOthersC,
                onLegalA,
                onLegalB,
                versionName,
                onLegalC,
                onDebugA,
                environment,
                onEnvironmentChange,
                onDebugB,
                onDebugC,
                onDebugD,
                this
            )
        }
    }
}

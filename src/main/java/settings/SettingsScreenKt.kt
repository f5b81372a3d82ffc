/*
 * Renders the body of the settings scaffold from the inner padding it receives. It first shows the
 * account logout dialog, then a banner column inset by that padding whose content is a
 * SettingsContent built from the same states and callbacks. SettingsScaffoldContent stores those
 * states and callbacks and is invoked with the padding, the composer and change flags. The whole
 * body is skipped when the padding is unchanged and the composer allows skipping. Otherwise it
 * draws, wrapped in trace events when tracing is on.
 */
package settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import banner.BannerConfig
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import settings.download.DownloadDatabaseViewModel
import app.network.Environment
import app.settings.NotificationSettings
import app.settings.SettingsHelper
import app.ui2.BusBannerColumn

/**
 * State fields are kept as State objects and never read here, so their values are read only where
 * SettingsContent uses them. Each field is forwarded under the same name.
 */
internal class SettingsScaffoldContent(
    val account: State<c2_2?>,
    val onSignIn: () -> Unit,
    val onSignOut: () -> Unit,
    val onSwitchAccount: () -> Unit,
    val onManageAccount: () -> Unit,
    val loggedIn: State<Boolean>,
    val onClearData: () -> Unit,
    val autoUpdateOption: State<SettingsHelper.AutoUpdateOption>,
    val onAutoUpdateOptionChange: (SettingsHelper.AutoUpdateOption) -> Unit,
    val incrementUpdateEnabled: State<Boolean>,
    val onIncrementUpdateEnabledChange: (Boolean) -> Unit,
    val simpleMode: State<Boolean>,
    val onSimpleModeChange: (Boolean) -> Unit,
    val appLocale: State<SettingsHelper.AppLocale>,
    val onAppLocaleChange: (SettingsHelper.AppLocale) -> Unit,
    val onAppLocaleClick: () -> Unit,
    val appFontSize: State<SettingsHelper.AppFontSize>,
    val onAppFontSizeChange: (SettingsHelper.AppFontSize) -> Unit,
    val lockScreen: State<Boolean>,
    val onLockScreenChange: (Boolean) -> Unit,
    val downloadState: State<DownloadDatabaseViewModel.DownloadState>,
    val onDownloadLocaleChange: (SettingsHelper.AppLocale) -> Unit,
    val onDownloadCancel: () -> Unit,
    val alarmType: State<SettingsHelper.AlarmType>,
    val onAlarmTypeChange: (SettingsHelper.AlarmType) -> Unit,
    val alarmDuration: State<SettingsHelper.AlarmDuration>,
    val onAlarmDurationChange: (SettingsHelper.AlarmDuration) -> Unit,
    val onAlarmDurationClick: () -> Unit,
    val updateFrequency: State<SettingsHelper.UpdateFrequency>,
    val onUpdateFrequencyChange: (SettingsHelper.UpdateFrequency) -> Unit,
    val retryInterval: State<SettingsHelper.RetryInterval>,
    val onRetryIntervalChange: (SettingsHelper.RetryInterval) -> Unit,
    val notificationBreaking: State<Boolean>,
    val onNotificationBreakingChange: (Boolean) -> Unit,
    val notificationLoyaltyPlant: State<Boolean>,
    val onNotificationLoyaltyPlantChange: (Boolean) -> Unit,
    val debugEnabled: Boolean,
    val notificationOperation: State<Boolean>,
    val onNotificationOperationChange: (Boolean) -> Unit,
    val lastUpdateVersion: State<Boolean>,
    val onLastUpdateVersionChange: (Boolean) -> Unit,
    val notificationSettings: NotificationSettings,
    val onOpenNotificationSettings: () -> Unit,
    val onOpenLoyalty: () -> Unit,
    val updateState: State<DatabaseUpdateWorker.UpdateState>,
    val updateProgress: State<Int>,
    val onUpdateStateChange: (DatabaseUpdateWorker.UpdateState) -> Unit,
    val onDatabaseUpdate: () -> Unit,
    val onShareWidgetLog: () -> Unit,
    val onOpenReminders: () -> Unit,
    val onOpenOptIn: () -> Unit,
    val onWidgetIntro: () -> Unit,
    val versionName: String,
    val onOpenAbout: () -> Unit,
    val onCheckUpdate: () -> Unit,
    val environment: State<Environment>,
    val onEnvironmentChange: (Environment) -> Unit,
    val onEnvironmentReset: () -> Unit,
    val onDebugPanel: () -> Unit,
    val onDebugExit: () -> Unit,
) : Function3<PaddingValues, Composer, Int, Unit> {
    // Runs as the scaffold content lambda: p1 is the padding, p2 the composer and p3 the caller's
    // change flags.
    override fun invoke(
        p1: PaddingValues,
        p2: Composer,
        p3: Int
    ): Unit {
        val innerPadding = p1
        val it = p2
        var defaultFlags = p3
        // When the 0x6 bits of p3 are clear, it asks the composer whether the padding changed: yes
        // adds 0x4, no adds 0x2. For example, p3 = 0x10 with unchanged padding gives 0x12.
        if (p3 and 0x6 == 0) {
            defaultFlags = defaultFlags or if (it.changed(innerPadding)) {
                0x4
            } else {
                0x2
            }
        }
        // Skips only when the flags masked by 0x13 equal 0x12 on a skipping pass, as in the 0x12
        // example above. A changed padding gives 0x14, which masks to 0x10, so the body redraws.
        if (defaultFlags and 0x13 == 0x12 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    291366299,
                    defaultFlags,
                    -1,
                    "com.quatador.mobile.client.android.abu.bus.settings.SettingsScreen.<anonymous>.<anonymous> (SettingsActivity.kt:421)"
                )
            }
            // Shown before the column, so the dialog is composed on every run of this body, with
            // the account State and no change flags.
            showAccountLogoutDialog(account, it, 0)
            // The padding modifier keeps the column inside the space the scaffold gave. The
            // content lambda is created through the composer with tracked = true and a new
            // SettingsContent on each run, unlike the ComposableSingletons entries. The final two
            // integers are passed unchanged.
            BusBannerColumn(
                Modifier.padding(innerPadding),
                BannerConfig(),
                false,
                null,
                composableLambda(
                    composer = it,
                    key = -785195160,
                    tracked = true,
                    block = SettingsContent(
                        account = account,
                        onSignIn = onSignIn,
                        onSignOut = onSignOut,
                        onSwitchAccount = onSwitchAccount,
                        onManageAccount = onManageAccount,
                        loggedIn = loggedIn,
                        onClearData = onClearData,
                        autoUpdateOption = autoUpdateOption,
                        onAutoUpdateOptionChange = onAutoUpdateOptionChange,
                        incrementUpdateEnabled = incrementUpdateEnabled,
                        onIncrementUpdateEnabledChange = onIncrementUpdateEnabledChange,
                        simpleMode = simpleMode,
                        onSimpleModeChange = onSimpleModeChange,
                        appLocale = appLocale,
                        onAppLocaleChange = onAppLocaleChange,
                        onAppLocaleClick = onAppLocaleClick,
                        appFontSize = appFontSize,
                        onAppFontSizeChange = onAppFontSizeChange,
                        lockScreen = lockScreen,
                        onLockScreenChange = onLockScreenChange,
                        downloadState = downloadState,
                        onDownloadLocaleChange = onDownloadLocaleChange,
                        onDownloadCancel = onDownloadCancel,
                        alarmType = alarmType,
                        onAlarmTypeChange = onAlarmTypeChange,
                        alarmDuration = alarmDuration,
                        onAlarmDurationChange = onAlarmDurationChange,
                        onAlarmDurationClick = onAlarmDurationClick,
                        updateFrequency = updateFrequency,
                        onUpdateFrequencyChange = onUpdateFrequencyChange,
                        retryInterval = retryInterval,
                        onRetryIntervalChange = onRetryIntervalChange,
                        notificationBreaking = notificationBreaking,
                        onNotificationBreakingChange = onNotificationBreakingChange,
                        notificationLoyaltyPlant = notificationLoyaltyPlant,
                        onNotificationLoyaltyPlantChange = onNotificationLoyaltyPlantChange,
                        debugEnabled = debugEnabled,
                        notificationOperation = notificationOperation,
                        onNotificationOperationChange = onNotificationOperationChange,
                        lastUpdateVersion = lastUpdateVersion,
                        onLastUpdateVersionChange = onLastUpdateVersionChange,
                        notificationSettings = notificationSettings,
                        onOpenNotificationSettings = onOpenNotificationSettings,
                        onOpenLoyalty = onOpenLoyalty,
                        updateState = updateState,
                        updateProgress = updateProgress,
                        onUpdateStateChange = onUpdateStateChange,
                        onDatabaseUpdate = onDatabaseUpdate,
                        onShareWidgetLog = onShareWidgetLog,
                        onOpenReminders = onOpenReminders,
                        onOpenOptIn = onOpenOptIn,
                        onWidgetIntro = onWidgetIntro,
                        versionName = versionName,
                        onOpenAbout = onOpenAbout,
                        onCheckUpdate = onCheckUpdate,
                        environment = environment,
                        onEnvironmentChange = onEnvironmentChange,
                        onEnvironmentReset = onEnvironmentReset,
                        onDebugPanel = onDebugPanel,
                        onDebugExit = onDebugExit
                    )
                ) as (Composer, Int) -> Unit,
                it,
                0x6000,
                0xc
            )
            // Closes the trace span opened above; both calls run only while tracing is in
            // progress.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

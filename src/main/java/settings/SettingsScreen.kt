/*
 * Builds the settings page as one scrolling column under a titled bar, in which each row reads a
 * State passed in and reports changes through a callback, so the page itself writes no setting.
 * Enum settings go through OptionItem, which labels entries through SettingOption unless given its
 * own labeller and turns a dialog pick back into an entry. The language row works differently: a
 * pick starts a database download, and the language changes only when downloadState reports a
 * successful completion. The widget row keeps its own flag for its introduction sheet.
 */
package settings

import android.appwidget.AppWidgetManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.bus.contract.SettingOption
import app.bus.style.TitledTopAppBar
import app.network.Environment
import app.resources2.ResourceIds2
import app.settings.BuildType
import app.util3.isPinSupported
import app.util3.requestPinFavoriteWidget
import app.settings.SettingsHelper.AlarmDuration
import app.settings.SettingsHelper.AlarmType
import app.settings.SettingsHelper.AppFontSize
import app.settings.SettingsHelper.AppLocale
import app.settings.SettingsHelper.AutoUpdateOption
import app.settings.SettingsHelper.RetryInterval
import app.settings.SettingsHelper.UpdateFrequency
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.Account2
import kotlinx.collections.immutable.toImmutableList
import resources.R
import settings.download.DownloadDatabaseUseCase.DownloadState

/**
 * The settings page: one section after another, each row bound to the state and callback the
 * activity hands in. The debug section shows on every build but release.
 */
@Composable
fun showSettingsScreen(
    account: State<Account2?>,
    onAccountInfoClick: () -> Unit,
    onLoginClick: () -> Unit,
    onAccountManagementClick: () -> Unit,
    onAccountKeyClick: () -> Unit,
    migrated: State<Boolean>,
    onMigrateClick: () -> Unit,
    autoUpdateOption: State<AutoUpdateOption>,
    onAutoUpdateOptionChange: (AutoUpdateOption) -> Unit,
    incrementUpdate: State<Boolean>,
    onIncrementUpdateChange: (Boolean) -> Unit,
    simpleMode: State<Boolean>,
    onSimpleModeChange: (Boolean) -> Unit,
    appLocale: State<AppLocale>,
    onAppLocaleChange: (AppLocale) -> Unit,
    onUiColorClick: () -> Unit,
    appFontSize: State<AppFontSize>,
    onAppFontSizeChange: (AppFontSize) -> Unit,
    lockScreen: State<Boolean>,
    onLockScreenChange: (Boolean) -> Unit,
    alarmType: State<AlarmType>,
    onAlarmTypeChange: (AlarmType) -> Unit,
    alarmDuration: State<AlarmDuration>,
    onAlarmDurationChange: (AlarmDuration) -> Unit,
    onAlarmRingtoneClick: () -> Unit,
    updateFrequency: State<UpdateFrequency>,
    onUpdateFrequencyChange: (UpdateFrequency) -> Unit,
    retryInterval: State<RetryInterval>,
    onRetryIntervalChange: (RetryInterval) -> Unit,
    breakingEnabled: State<Boolean>,
    onBreakingChange: (Boolean) -> Unit,
    operationEnabled: State<Boolean>,
    onOperationChange: (Boolean) -> Unit,
    loyaltyReminderShown: Boolean,
    loyaltyReminderEnabled: State<Boolean>,
    onLoyaltyReminderChange: (Boolean) -> Unit,
    debugNotificationEnabled: State<Boolean>,
    onDebugNotificationChange: (Boolean) -> Unit,
    updateInfo: State<DatabaseUpdateWorker.UpdateInfo?>,
    lastUpdateVersion: State<Int>,
    buildType: BuildType,
    onRefreshData: () -> Unit,
    onClearData: () -> Unit,
    onUpdateNotification: (DatabaseUpdateWorker.UpdateType?) -> Unit,
    onSendFeedback: () -> Unit,
    onReadMe: () -> Unit,
    onNotificationCenter: () -> Unit,
    onTermsOfService: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    privacySettingsTitle: String,
    onPrivacySettings: () -> Unit,
    onCredits: () -> Unit,
    environment: State<Environment>,
    onEnvironmentChange: (Environment) -> Unit,
    onUploadRemoteData: () -> Unit,
    onRemoveRemoteData: () -> Unit,
    onCheckRemoteData: () -> Unit,
    downloadState: State<DownloadState>,
    onDownloadDatabase: (AppLocale) -> Unit,
    onCancelDownload: () -> Unit,
) {
    // The Scaffold padding is applied before verticalScroll, so the scrolling content starts below
    // the top bar instead of under it.
    Scaffold(topBar = { TitledTopAppBar(stringResource(R.string.settings)) }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SettingsCategory(stringResource(R.string.settings_account))
            // Copied to a local because State.value cannot be smart-cast, and so the null check
            // and the field reads see the same account.
            val current = account.value
            if (current == null) {
                SettingsLoginItem(onLoginClick)
            } else {
                // A missing avatar, display name or username is shown as an empty string, not as a
                // missing row.
                SettingsAccountInfoItem(current.avatarUrl ?: "", current.displayName ?: "", current.username ?: "", onAccountInfoClick)
                SettingsTextItem(stringResource(R.string.settings_manage_accounts), onClick = onAccountManagementClick)
                SettingsTextItem(stringResource(R.string.settings_account_key), onClick = onAccountKeyClick)
                // The migrate row appears only for a signed-in account that has not yet migrated.
                if (!migrated.value) {
                    SettingsTextItem(stringResource(R.string.settings_migrate), stringResource(R.string.settings_migrate_summary), onMigrateClick)
                }
            }

            // WidgetItem draws its own category header, which puts the widget section between
            // account and data.
            WidgetItem()

            SettingsCategory(stringResource(R.string.settings_data))
            // The options are the enum's entries in declaration order, and the dialog's index maps
            // back to that same order.
            OptionItem(R.string.settings_auto_update, AutoUpdateOption.entries, autoUpdateOption.value, onAutoUpdateOptionChange)
            SettingsCheckboxItem(stringResource(R.string.settings_increment_update), null, incrementUpdate.value, onIncrementUpdateChange)

            SettingsCategory(stringResource(R.string.settings_display))
            SettingsCheckboxItem(stringResource(R.string.settings_simple_mode), null, simpleMode.value, onSimpleModeChange)
            // The language row also gets the download state and callbacks, because changing
            // language goes through a download.
            LocaleItem(appLocale.value, onAppLocaleChange, downloadState.value, onDownloadDatabase, onCancelDownload)
            SettingsTextItem(stringResource(R.string.settings_ui_color), onClick = onUiColorClick)
            OptionItem(R.string.settings_font_size, AppFontSize.entries, appFontSize.value, onAppFontSizeChange)
            SettingsCheckboxItem(stringResource(R.string.settings_lock_screen), null, lockScreen.value, onLockScreenChange)

            SettingsCategory(stringResource(R.string.settings_alarm))
            OptionItem(R.string.settings_alarm_type, AlarmType.entries, alarmType.value, onAlarmTypeChange)
            OptionItem(R.string.settings_alarm_duration, AlarmDuration.entries, alarmDuration.value, onAlarmDurationChange)
            SettingsTextItem(stringResource(R.string.alarm_ringtone_title), onClick = onAlarmRingtoneClick)

            SettingsCategory(stringResource(R.string.settings_realtime))
            OptionItem(R.string.settings_update_frequency, UpdateFrequency.entries, updateFrequency.value, onUpdateFrequencyChange)
            OptionItem(R.string.settings_retry_interval, RetryInterval.entries, retryInterval.value, onRetryIntervalChange)

            SettingsCategory(stringResource(R.string.settings_notification))
            SettingsCheckboxItem(stringResource(R.string.settings_breaking), null, breakingEnabled.value, onBreakingChange)
            SettingsCheckboxItem(stringResource(R.string.settings_operation), null, operationEnabled.value, onOperationChange)
            // This is a plain Boolean rather than a State, so the row appears or disappears only
            // when the caller recomposes this function with a different value.
            if (loyaltyReminderShown) {
                SettingsCheckboxItem(stringResource(R.string.settings_loyalty_reminder), null, loyaltyReminderEnabled.value, onLoyaltyReminderChange)
            }
            SettingsTextItem(stringResource(R.string.notificationCenterTitle), onClick = onNotificationCenter)

            SettingsCategory(stringResource(R.string.settings_clear))
            SettingsTextItem(stringResource(R.string.settings_refresh_data), onClick = onRefreshData)
            SettingsTextItem(stringResource(R.string.settings_clear_data), onClick = onClearData)

            SettingsCategory(stringResource(R.string.settings_others))
            SettingsTextItem(stringResource(R.string.settings_feedback), onClick = onSendFeedback)
            SettingsTextItem(stringResource(R.string.settings_readme), onClick = onReadMe)

            SettingsCategory(stringResource(R.string.settings_legal))
            SettingsTextItem(stringResource(R.string.settings_terms), onClick = onTermsOfService)
            SettingsTextItem(stringResource(R.string.settings_privacy_policy), onClick = onPrivacyPolicy)
            SettingsTextItem(privacySettingsTitle, onClick = onPrivacySettings)
            SettingsTextItem(stringResource(R.string.credits_title), onClick = onCredits)

            // The debug section is shown for every build type other than Release.
            if (buildType != BuildType.Release) {
                val context = LocalContext.current
                SettingsCategory(stringResource(R.string.settings_debug))
                // Environment gets its labels from nameResolver, so OptionItem never casts its
                // entries to SettingOption.
                OptionItem(R.string.settings_environment, Environment.entries, environment.value, onEnvironmentChange) { it.nameResolver(context) }
                SettingsCheckboxItem(stringResource(R.string.settings_debug_notification), null, debugNotificationEnabled.value, onDebugNotificationChange)
                // With lastUpdateVersion 42 and no update info, the summary reads "42 " with a
                // trailing space; otherwise the state's text follows the version.
                SettingsTextItem(
                    stringResource(R.string.settings_database_update),
                    "${lastUpdateVersion.value} ${updateInfo.value?.state ?: ""}",
                ) { onUpdateNotification(DatabaseUpdateWorker.UpdateType.UPDATE_NOTIFICATION) }
                SettingsTextItem(stringResource(R.string.settings_remote_upload), onClick = onUploadRemoteData)
                SettingsTextItem(stringResource(R.string.settings_remote_remove), onClick = onRemoveRemoteData)
                SettingsTextItem(stringResource(R.string.settings_remote_check), onClick = onCheckRemoteData)
            }
        }
    }
}

/** The widget row; it opens the widget introduction, whose button asks the launcher to pin one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WidgetItem() {
    // The context is taken during composition so the pin request below can use it later from a
    // click.
    val context = LocalContext.current
    // remember keeps the sheet open across recompositions; dismissing it sets the flag back to
    // false.
    var open by remember { mutableStateOf(false) }
    SettingsCategory(stringResource(R.string.settings_widget))
    SettingsTextItem(stringResource(ResourceIds2.mobile_what_is_widget_title), onClick = { open = true })
    if (open) {
        // The widget manager is looked up only while the sheet is showing.
        val manager = AppWidgetManager.getInstance(context)
        ModalBottomSheet(onDismissRequest = { open = false }) {
            // Whether pinning is supported is checked when the sheet composes and passed in as a
            // plain Boolean.
            WidgetIntroductionScreen(manager.isPinSupported()) { manager.requestPinFavoriteWidget(context) }
        }
    }
}

/** A row whose dialog lists [entries]; the picked entry goes to [onSelected]. */
@Composable
private fun <T : Enum<T>> OptionItem(
    title: Int,
    entries: List<T>,
    selected: T,
    onSelected: (T) -> Unit,
    label: ((T) -> String)? = null,
) {
    val context = LocalContext.current
    // Without a label, each entry is cast to SettingOption, so an enum that does not implement it
    // throws ClassCastException on first composition.
    val labelOf = label ?: { (it as SettingOption).labelProvider(context) }
    // Labels follow the entries order, so position i in the dialog is entries[i], the same array
    // the handler receives.
    val labels = entries.map(labelOf)
    @Suppress("UNCHECKED_CAST")
    val handler = EnumOptionHandler(entries.toTypedArray<Enum<*>>()) { onSelected(it as T) }
    SettingsListDialogItem(
        title = stringResource(title),
        subtitle = labelOf(selected),
        dialogTitle = stringResource(title),
        options = labels.toImmutableList(),
        selectedIndex = entries.indexOf(selected),
        onDismissRequest = { it?.let(handler) },
    )
}

/**
 * The language row. Picking another language first downloads that language's database; only a
 * finished download switches the language, and a failed one offers a retry.
 */
@Composable
private fun LocaleItem(
    locale: AppLocale,
    onLocaleChange: (AppLocale) -> Unit,
    download: DownloadState,
    onDownload: (AppLocale) -> Unit,
    onCancel: () -> Unit,
) {
    // The context is read here for the labelProvider calls in the subtitle and options.
    val context = LocalContext.current
    val entries = AppLocale.entries
    // While a download is running, the subtitle shows the downloading text instead of the current
    // language.
    SettingsListDialogItem(
        title = stringResource(ResourceIds2.localeTitle),
        subtitle = if (download == DownloadState.Downloading) stringResource(R.string.settings_locale_downloading) else locale.labelProvider(context),
        dialogTitle = stringResource(ResourceIds2.localeTitle),
        options = entries.map { it.labelProvider(context) }.toImmutableList(),
        selectedIndex = entries.indexOf(locale),
        positiveText = stringResource(ResourceIds2.localeConfirmLabel),
        negativeText = stringResource(ResourceIds2.localeCancelLabel),
        onDismissRequest = { index -> index?.let { entries[it] }?.takeIf { it != locale }?.let(onDownload) },
    )
    // Downloading is compared by equality, while completion is a type carrying success and the
    // target language.
    if (download is DownloadState.DownloadComplete) {
        if (download.isSuccess) {
            // Keyed on the completion value, so onLocaleChange runs once for each completion
            // rather than on every recomposition.
            LaunchedEffect(download) { onLocaleChange(download.targetLocale) }
        } else {
            // onDismissRequest does nothing, so a tap outside does not close the dialog; it stays
            // while this failed completion is the download state. Retry downloads the same target
            // again, and Cancel goes to onCancel.
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(ResourceIds2.downloadRetryTitle)) },
                text = { Text(stringResource(ResourceIds2.downloadRetryMessage)) },
                confirmButton = { TextButton({ onDownload(download.targetLocale) }) { Text(stringResource(ResourceIds2.downloadRetryLabel)) } },
                dismissButton = { TextButton(onCancel) { Text(stringResource(ResourceIds2.downloadCancelLabel)) } },
            )
        }
    }
}

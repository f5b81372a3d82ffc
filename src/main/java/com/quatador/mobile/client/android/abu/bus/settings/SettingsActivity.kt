/*
 * Hosts the settings screen as an Activity whose body is drawn in Compose by showSettingsScreen.
 * In onCreate, every observable setting in SettingsComposeViewModel is collected as
 * lifecycle-aware state and paired with a remembered setter or click handler, and the whole set is
 * passed to the screen in one long call. Click handlers either start other activities, launch
 * flows through AccountManager2, or open the system ringtone picker, whose result flows back into
 * the view model. Each onResume logs a screen view, refreshes the migration status and turns sync
 * off. Only the updateNotification callback turns it back on. onPause warns the user when the
 * locale was changed.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.base.BaseActivity
import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import app.settings.AppEnvironment
import app.settings.BuildType
import app.settings.SettingsHelper
import app.settings.AppSignature
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import com.quatador.mobile.client.android.abu.bus.settings.updatenotification.NotificationCenterActivity
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyIntentFactory
import app.util3.sendFeedbackEmail
import app.util3.showToast
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import app.migration.MigrationI13NPayload
import app.network.Environment
import privacy.PrivacySettings
import resources.R
import settings.showSettingsScreen

class SettingsActivity : BaseActivity() {

    companion object {
        /**
         * Builds a plain explicit intent with no extras, so callers need only a Context to open
         * this screen.
         */
        fun createIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }

    /**
     * The viewModels delegate scopes the view model to this activity's ViewModelStore, so the
     * collected settings state survives configuration changes such as rotation. The factory
     * receives the Application rather than the activity.
     */
    private val viewModel: SettingsComposeViewModel by viewModels {
        SettingsComposeViewModel.SettingsViewModelFactory(application)
    }

    /**
     * Created at construction so it exists before onMigrateItemClicked can use it to request login
     * and migration.
     */
    private val migrationObserver = MigrationActivity.MigrationObserver(this, null)

    /**
     * The launcher is registered in a field initializer because registerForActivityResult must run
     * before the activity is started. When the picker is cancelled the result has no data and uri
     * stays null, so the stored ringtone is left unchanged.
     */
    private val ringtonePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val uri = it.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (uri != null)
            viewModel.setUri(uri)
    }

    private fun cancelDownloadDatabase() {
        viewModel.cancelDownload()
    }

    /**
     * Passes this activity as the context for the download along with the locale the user picked.
     */
    private fun downloadNewDatabase(newLocale: SettingsHelper.AppLocale) {
        viewModel.download(this, newLocale)
    }

    private fun onAccountInfoClicked() {
        AccountManager2.getInstance(this).launchManagement(this)
    }

    private fun onAccountManagementItemClicked() {
        AccountManager2.getInstance(this).launchSwitcher(this)
    }

    private fun onAccountKeyItemClicked() {
        AccountManager2.getInstance(this).launchAccountKey(this)
    }

    private fun onAlarmRingtoneItemClicked() {
        val title = getString(R.string.alarm_ringtone_title)
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title)
        // The silent choice is hidden and the default choice is shown, so the picker always offers
        // a real sound.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
        // Preselects the currently stored ringtone by parsing the string held in the view model
        // back into a Uri.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(viewModel.alarmRingtone.value))
        ringtonePickerLauncher.launch(intent)
    }

    private fun onCreditsClicked() {
        BrowserActivity.openCustomTitle(this, getString(R.string.credits_title), getString(R.string.credits_url), false)
    }

    private fun onLoginItemClicked() {
        val manager = AccountManager2.getInstance(this)
        // Opens account management only when a current account exists and the account list is
        // non-empty. If getAccount returns an account but the list is empty, the sign-in flow
        // starts instead.
        if (manager.getAccount(this) != null && !manager.accounts.isEmpty()) manager.launchManagement(this)
        else manager.signIn(this)
    }

    private fun onUiColorItemClicked() {
        startActivity(Intent(this, ColorActivity::class.java))
    }

    private fun onNotificationCenterClicked() {
        startActivity(Intent(this, NotificationCenterActivity::class.java))
    }

    private fun onTermOfServiceClicked() {
        // This handler and onPrivacyPolicyClicked differ only in the integer code given to the
        // factory, which selects the page it opens.
        startActivity(TermsAndPrivacyIntentFactory().createIntent(this, 100))
    }

    private fun onPrivacyPolicyClicked() {
        startActivity(TermsAndPrivacyIntentFactory().createIntent(this, 101))
    }

    private fun onPrivacySettingsClicked() {
        // Brand and login hint are copied only when non-null. Without a signed-in account the
        // builder is shown with none of these set.
        val account = AccountManager2.getInstance(this).getAccount(this)
        val builder = PrivacySettings.Builder()
        if (account != null) {
            account.brand?.let { builder.setBrand(it) }
            account.username?.let { builder.setLoginHint(it) }
            builder.setAccount(account)
        }
        builder.show(this)
    }

    private fun onReadMeClicked() {
        // An empty title is passed, unlike the credits page, which supplies its own title string.
        BrowserActivity.openCustomTitle(this, "", getString(R.string.readme_url), false)
    }

    private fun onSendFeedbackClicked() {
        sendFeedbackEmail(getString(R.string.feedback_subject))
    }

    private fun onMigrateItemClicked() {
        // The analytics event is sent before the migration request starts, tagged with the
        // Settings space id. The payload then carries the space, the screen and the error event
        // names used by the migration flow.
        yi13nSend("bus_login_remote") { setSpaceId(SpaceId.Settings) }
        migrationObserver.requestLoginAndMigrate(0, MigrationI13NPayload(SpaceId.Settings, Screen.Settings, null, "bus_remote_data_error", "bus_remote_error"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val buildType = AppEnvironment.buildType
        // Only release builds add the secure flag to the window, so debug and other build types
        // render without it.
        if (buildType == BuildType.Release) AppSignature.addSecureFlag(window)
        setContent {
            // collectAsStateWithLifecycle stops collecting while the activity is below STARTED.
            // Each remember with no keys keeps one lambda instance for the life of this
            // composition, so the screen receives stable callbacks across recompositions.
            val account = viewModel.account.collectAsStateWithLifecycle()
            val onAccountInfoClicked = remember { ::onAccountInfoClicked }
            val onLoginItemClicked = remember { ::onLoginItemClicked }
            val onAccountManagementItemClicked = remember { ::onAccountManagementItemClicked }
            val onAccountKeyItemClicked = remember { ::onAccountKeyItemClicked }
            val migrating = viewModel.migrating.collectAsStateWithLifecycle()
            val onMigrateItemClicked = remember { ::onMigrateItemClicked }
            val option = viewModel.option.collectAsStateWithLifecycle()
            val setOption = remember { { it: SettingsHelper.AutoUpdateOption -> viewModel.setOption(it) } }
            val incrementUpdate = viewModel.incrementUpdate.collectAsStateWithLifecycle()
            val setIncrementUpdate = remember { { it: Boolean -> viewModel.setIncrementUpdateEnabled(it) } }
            val simpleMode = viewModel.simpleMode.collectAsStateWithLifecycle()
            val setSimpleMode = remember { { it: Boolean -> viewModel.setSimpleMode(it) } }
            val locale = viewModel.locale.collectAsStateWithLifecycle()
            val setLocale = remember {
                { it: SettingsHelper.AppLocale ->
                    viewModel.setLocale(it)
                    // Switching language saves the new locale first and then stops any running
                    // database update, so an update for the old locale does not keep going.
                    viewModel.stopDatabaseUpdate()
                }
            }
            val onUiColorItemClicked = remember { ::onUiColorItemClicked }
            val fontSize = viewModel.fontSize.collectAsStateWithLifecycle()
            val setFontSize = remember { { it: SettingsHelper.AppFontSize -> viewModel.setFontSize(it) } }
            val lockScreen = viewModel.lockScreen.collectAsStateWithLifecycle()
            val setLockScreen = remember { { it: Boolean -> viewModel.setLockScreen(it) } }
            val type = viewModel.type.collectAsStateWithLifecycle()
            val setType = remember { { it: SettingsHelper.AlarmType -> viewModel.setType(it) } }
            val duration = viewModel.duration.collectAsStateWithLifecycle()
            val setDuration = remember { { it: SettingsHelper.AlarmDuration -> viewModel.setDuration(it) } }
            val onAlarmRingtoneItemClicked = remember { ::onAlarmRingtoneItemClicked }
            val frequency = viewModel.frequency.collectAsStateWithLifecycle()
            val setFrequency = remember { { it: SettingsHelper.UpdateFrequency -> viewModel.setFrequency(it) } }
            val interval = viewModel.interval.collectAsStateWithLifecycle()
            val setInterval = remember { { it: SettingsHelper.RetryInterval -> viewModel.setInterval(it) } }
            val breakingEnabled = viewModel.breakingEnabled.collectAsStateWithLifecycle()
            val setBreakingEnabled = remember { { it: Boolean -> viewModel.setBreakingEnabled(it) } }
            val operationEnabled = viewModel.operationEnabled.collectAsStateWithLifecycle()
            val setOperationEnabled = remember { { it: Boolean -> viewModel.setOperationEnabled(it) } }
            // A plain value rather than observed state, read once by the view model, so it never
            // triggers a recomposition by itself.
            val loyaltyReminderShown = viewModel.loyaltyReminderShown
            val loyaltyReminderEnabled = viewModel.loyaltyReminderEnabled.collectAsStateWithLifecycle()
            val setLoyaltyReminderEnabled = remember { { it: Boolean -> viewModel.setLoyaltyReminderEnabled(it) } }
            val debugNotificationEnabled = viewModel.debugNotificationEnabled.collectAsStateWithLifecycle()
            val setDebugEnabled = remember { { it: Boolean -> viewModel.setDebugEnabled(it) } }
            // workerInfo is LiveData rather than a flow, so it is observed with observeAsState. It
            // is null until the first value arrives.
            val workers = viewModel.workerInfo.observeAsState(null)
            val lastUpdateVersion = viewModel.lastUpdateVersion.collectAsStateWithLifecycle()
            val refreshData = remember {
                { viewModel.clearData { showToast(getString(R.string.debug_refresh_done)) } }
            }
            val clearData = remember {
                {
                    // Resets the view model state and shows its toast at once, without waiting for
                    // any completion.
                    viewModel.resetState()
                    showToast(getString(R.string.debug_clear_done))
                }
            }
            val updateNotification = remember {
                { it: DatabaseUpdateWorker.UpdateType? -> if (it == DatabaseUpdateWorker.UpdateType.UPDATE_NOTIFICATION) viewModel.setSyncEnabled(true) }
            }
            val sendFeedback = remember { ::onSendFeedbackClicked }
            val onReadMeClicked = remember { ::onReadMeClicked }
            val onNotificationCenterClicked = remember { ::onNotificationCenterClicked }
            val onTermOfServiceClicked = remember { ::onTermOfServiceClicked }
            val onPrivacyPolicyClicked = remember { ::onPrivacyPolicyClicked }
            // Read on every recomposition rather than remembered, so the title follows the current
            // configuration.
            val privacySettingsTitle = PrivacySettings.getManagePrivacyString(this)
            val onPrivacySettingsClicked = remember { ::onPrivacySettingsClicked }
            val onCreditsClicked = remember { ::onCreditsClicked }
            val environment = viewModel.environment.collectAsStateWithLifecycle()
            val setEnvironment = remember { { it: Environment -> viewModel.setEnvironment(it) } }
            val syncRemoteData = remember { { viewModel.uploadLocalPreference() } }
            val clearRemoteData = remember { { viewModel.removeRemotePreference() } }
            val checkRemoteData = remember {
                { viewModel.checkRemotePreference { showToast("hasRemoteData: $it") } }
            }
            val downloadDatabase = remember { ::downloadNewDatabase }
            val cancelDownloadDatabase = remember { ::cancelDownloadDatabase }
            val databaseUpdateState = viewModel.databaseUpdateState.collectAsStateWithLifecycle()
            // Arguments are positional and many share a type, such as State of Boolean with a
            // Boolean setter. Reordering them against showSettingsScreen's parameter list would
            // still compile but would wire toggles to the wrong settings.
            showSettingsScreen(
                account, onAccountInfoClicked, onLoginItemClicked, onAccountManagementItemClicked, onAccountKeyItemClicked,
                migrating, onMigrateItemClicked,
                option, setOption,
                incrementUpdate, setIncrementUpdate,
                simpleMode, setSimpleMode,
                locale, setLocale, onUiColorItemClicked,
                fontSize, setFontSize,
                lockScreen, setLockScreen,
                type, setType, duration, setDuration, onAlarmRingtoneItemClicked,
                frequency, setFrequency, interval, setInterval,
                breakingEnabled, setBreakingEnabled, operationEnabled, setOperationEnabled,
                loyaltyReminderShown, loyaltyReminderEnabled, setLoyaltyReminderEnabled, debugNotificationEnabled, setDebugEnabled,
                workers, lastUpdateVersion, buildType, refreshData, clearData, updateNotification,
                sendFeedback, onReadMeClicked, onNotificationCenterClicked, onTermOfServiceClicked, onPrivacyPolicyClicked,
                privacySettingsTitle, onPrivacySettingsClicked, onCreditsClicked,
                environment, setEnvironment,
                syncRemoteData, clearRemoteData, checkRemoteData,
                databaseUpdateState, downloadDatabase, cancelDownloadDatabase
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The locale hint is shown when the user leaves this screen, since a language change is
        // only reported here and not at the moment of selection.
        if (viewModel.hasLocaleChanged()) showToast(getString(R.string.locale_changed_hint))
    }

    override fun onResume() {
        super.onResume()
        yi13nSendScreenView(Screen.Settings) { setSpaceId(SpaceId.Settings) }
        // Migration status is refreshed on every resume so that it reflects a login or migration
        // finished in another activity. Sync is then reset to off until an update notification
        // enables it again.
        viewModel.updateMigrationStatus()
        viewModel.setSyncEnabled(false)
    }
}

/*
 * Hosts the settings screen. onCreate builds a single SettingsScreen composable and feeds it
 * SettingsViewModel state, collected with lifecycle awareness. Each input either calls a
 * view-model setter directly or goes to a private on...Clicked handler, which opens another
 * activity, an account dialog or the system ringtone picker. The view model is the shared state:
 * every toggle writes through it, onResume re-reads it with refresh() and clears the
 * update-notification flag, and onPause asks it whether anything changed. Both result launchers
 * are fields, so they exist for the whole life of the activity.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.livedata.observeAsState
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import base.BaseComposeActivity

import com.quatador.mobile.client.android.abu.bus.browser.BrowserActivity
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import com.quatador.mobile.client.android.abu.bus.core.favorites.migration.MigrationActivity
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.sendFeedback
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.showTextToast
import app.util3.showToast
import app.util3.yi13nSend
import com.quatador.mobile.client.android.abu.bus.core.utils.extensions.yi13nSendScreenView
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorComposeActivity
import com.quatador.mobile.client.android.abu.bus.settings.updatenotification.NotificationCenterActivity
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.u5_2

import config.BuildType
import config.FeatureFlags
import config.WindowPolicy

import migration.MigrationRequest

import privacy.PrivacyDashboard

import res.Strings

import screens.SettingsScreen

import tracking.PageName
import tracking.ScreenId

@ExperimentalMaterial3Api
class SettingsComposeActivity : BaseComposeActivity() {
    /**
     * viewModels creates the instance lazily on first use, with the Application passed to the
     * factory, and the same instance survives configuration changes.
     */
    private val viewModel: SettingsViewModel by viewModels {
        SettingsViewModel.Factory(application)
    }

    /**
     * Kept for the activity's whole life and used only by onMigrateItemClicked.
     */
    private val migrationLauncher = MigrationActivity.ResultLauncher(this, null)

    // Stores the ringtone chosen in the system picker
    private val ringtoneLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result?.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.let {
                // The result code is not checked. Any returned intent carrying a picked URI
                // updates the setting, while a missing intent or extra leaves it unchanged.
                viewModel.setAlarmRingtone(it)
            }
        }

    companion object {
        /**
         * create intent for SettingsComposeActivity
         */
        fun createIntent(context: Context): Intent {
            // The intent carries no extras, so everything the screen shows comes from the view
            // model.
            return Intent(context, SettingsComposeActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The build type is read once. It gates the window policy and is also passed to
        // SettingsScreen as a plain value rather than as state, so it stays fixed while the screen
        // is shown.
        val buildType = FeatureFlags.buildType()
        if (buildType == BuildType.Release) {
            // Only release builds get the window policy; every other build type keeps the default
            // window.
            WindowPolicy.applyTo(window)
        }

        setContent {
            // Arguments follow SettingsScreen's parameter order
            SettingsScreen(
                viewModel.accountState().collectAsStateWithLifecycle(),
                ::onAccountInfoClicked,
                ::onLoginItemClicked,
                ::onAccountManagementItemClicked,
                ::onAccountKeyItemClicked,
                viewModel.migrationItemState().collectAsStateWithLifecycle(),
                ::onMigrateItemClicked,
                viewModel.languageState().collectAsStateWithLifecycle(),
                { viewModel.setLanguage(it) },
                viewModel.keepScreenOnState().collectAsStateWithLifecycle(),
                { viewModel.setKeepScreenOn(it) },
                viewModel.largeTextState().collectAsStateWithLifecycle(),
                { viewModel.setLargeText(it) },
                viewModel.fontSizeState().collectAsStateWithLifecycle(),
                { viewModel.setFontSize(it) },
                ::onUiColorItemClicked,
                viewModel.mapTypeState().collectAsStateWithLifecycle(),
                { viewModel.setMapType(it) },
                viewModel.showTrafficState().collectAsStateWithLifecycle(),
                { viewModel.setShowTraffic(it) },
                viewModel.arrivalTimeFormatState().collectAsStateWithLifecycle(),
                { viewModel.setArrivalTimeFormat(it) },
                viewModel.alarmLeadTimeState().collectAsStateWithLifecycle(),
                { viewModel.setAlarmLeadTime(it) },
                ::onAlarmRingtoneItemClicked,
                viewModel.startPageState().collectAsStateWithLifecycle(),
                { viewModel.setStartPage(it) },
                viewModel.distanceUnitState().collectAsStateWithLifecycle(),
                { viewModel.setDistanceUnit(it) },
                viewModel.vibrationState().collectAsStateWithLifecycle(),
                { viewModel.setVibration(it) },
                viewModel.alarmSoundState().collectAsStateWithLifecycle(),
                { viewModel.setAlarmSound(it) },
                viewModel.appVersion(),
                viewModel.locationSharingState().collectAsStateWithLifecycle(),
                { viewModel.setLocationSharing(it) },
                viewModel.personalizedAdsState().collectAsStateWithLifecycle(),
                { viewModel.setPersonalizedAds(it) },
                viewModel.databaseUpdateInfo().observeAsState(null),
                viewModel.databaseVersionState().collectAsStateWithLifecycle(),
                buildType,
                {
                    // clearCache takes a completion callback, so this toast appears only once the
                    // view model calls back. The history toast below is shown right after
                    // clearHistory returns.
                    viewModel.clearCache {
                        showToast(Strings.cache_cleared)
                    }
                },
                {
                    viewModel.clearHistory()
                    showToast(Strings.history_cleared)
                },
                {
                    // Only the UPDATE_NOTIFICATION event sets the flag; any other
                    // DatabaseUpdateWorker event reported by the screen is ignored. onResume
                    // resets the flag to false.
                    if (it == DatabaseUpdateWorker.Event.UPDATE_NOTIFICATION) {
                        viewModel.setHasUpdateNotification(true)
                    }
                },
                ::onSendFeedbackClicked,
                ::onReadMeClicked,
                ::onNotificationCenterClicked,
                ::onTermOfServiceClicked,
                ::onPrivacyPolicyClicked,
                PrivacyDashboard.settingsLink(this),
                ::onPrivacySettingsClicked,
                ::onCreditsClicked,
                viewModel.serverEnvironmentState().collectAsStateWithLifecycle(),
                { viewModel.setServerEnvironment(it) },
                { viewModel.resetDebugFlags() },
                { viewModel.viewOnboarding() },
                {
                    // The boolean is shown as literal text rather than a string resource, for
                    // example "hasRemoteData: true".
                    viewModel.checkRemoteData {
                        showTextToast("hasRemoteData: $it")
                    }
                }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // The saved toast appears only when the view model reports pending changes; with none,
        // leaving the screen shows nothing.
        if (viewModel.hasPendingChanges()) {
            showToast(Strings.settings_saved)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including returns from the color, notification, browser or
        // ringtone screens, so the screen view is logged more than once per visit.
        yi13nSendScreenView(PageName.Settings) { setScreenId(ScreenId.Settings) }
        // refresh re-reads settings that may have changed while paused. The notification flag is
        // then cleared, so an earlier UPDATE_NOTIFICATION event does not carry over to the next
        // visit.
        viewModel.refresh()
        viewModel.setHasUpdateNotification(false)
    }

    private fun onAlarmRingtoneItemClicked() {
        val pickerTitle = getString(Strings.alarm_ringtone_title)
        // The picker lists alarm sounds only, hides the silent entry and offers the system
        // default.
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, pickerTitle)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            // The stored ringtone is a string converted with toUri, so the picker opens with the
            // current choice preselected.
            putExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                viewModel.alarmRingtoneUri().value.toUri()
            )
        }
        ringtoneLauncher.launch(intent)
    }

    private fun onUiColorItemClicked() {
        startActivity(Intent(this, ColorComposeActivity::class.java))
    }

    private fun onAccountInfoClicked() {
        // Each account handler gets AccountManager afresh on every click and passes this activity
        // to it.
        AccountManager.get(this).showAccountInfo(this)
    }

    private fun onAccountKeyItemClicked() {
        AccountManager.get(this).showAccountKey(this)
    }

    private fun onAccountManagementItemClicked() {
        AccountManager.get(this).showAccountManagement(this)
    }

    private fun onCreditsClicked() {
        // Opens in the in-app browser with the share button hidden; the false argument is passed
        // before it.
        BrowserActivity.start(
            this,
            getString(Strings.credits_title),
            getString(Strings.credits_url),
            false,
            showShareButton = false
        )
    }

    private fun onMigrateItemClicked() {
        // The tap is logged with the Settings screen id before the migration screen is launched.
        yi13nSend("bus_login_remote") { setScreenId(ScreenId.Settings) }
        // The request carries this screen's id and page name, null as its third value and two
        // event names; 0 is passed as the first launch argument.
        migrationLauncher.launch(
            0,
            MigrationRequest(
                ScreenId.Settings,
                PageName.Settings,
                null,
                "bus_remote_data_error",
                "bus_remote_error",
            )
        )
    }

    private fun onNotificationCenterClicked() {
        startActivity(Intent(this, NotificationCenterActivity::class.java))
    }

    private fun onPrivacyPolicyClicked() {
        // Terms of service and privacy policy both go through u5_2().a with this activity and
        // differ only in the number passed: 100 for terms, 101 here.
        startActivity(u5_2().a(this, 101))
    }

    private fun onPrivacySettingsClicked() {
        // With no current account, the builder opens with no ids or account set. Otherwise m() and
        // d() set the primary and secondary ids only when non-null, and the account is attached
        // even if both are null.
        val account = AccountManager.get(this).currentAccount(this)
        PrivacyDashboard.Builder().also {
            account?.run {
                m()?.let { primaryId ->
                    it.setPrimaryId(primaryId)
                }
                d()?.let { secondaryId ->
                    it.setSecondaryId(secondaryId)
                }
                it.setAccount(account)
            }
        }.open(this)
    }

    private fun onReadMeClicked() {
        // The read-me page opens with an empty title and no share button.
        BrowserActivity.start(
            this,
            "",
            getString(Strings.read_me_url),
            false,
            showShareButton = false
        )
    }

    private fun onSendFeedbackClicked() {
        // The feedback address comes from a string resource and is handed to the sendFeedback
        // extension.
        sendFeedback(getString(Strings.feedback_address))
    }

    private fun onTermOfServiceClicked() {
        startActivity(u5_2().a(this, 100))
    }

    private fun onLoginItemClicked() {
        val manager = AccountManager.get(this)
        // Account info is shown only when both a current account exists and accounts() is
        // non-empty. If either is missing, login starts instead; for example, a current account
        // with an empty list still leads to login.
        if (manager.currentAccount(this) != null && manager.accounts().isNotEmpty()) {
            manager.showAccountInfo(this)
        } else {
            manager.login(this)
        }
    }
}

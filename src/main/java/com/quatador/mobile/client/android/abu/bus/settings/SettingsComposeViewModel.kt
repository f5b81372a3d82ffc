/*
 * ViewModel behind a Compose settings screen. It exposes the settings held by SettingsHelper as
 * flows and writes user changes straight back through its setters. Slower work runs in coroutines:
 * remote preference sync through BusPreferenceClient, push category subscriptions through
 * MessageManager, database download and clearing, and reminder scheduling. Account state is kept
 * in a StateFlow that a login-event observer updates. That observer and the SettingsHelper
 * listeners are registered in init and removed in onCleared, so the two must stay paired.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.metro.cache.clearCache
import app.config.RemoteConfig
import app.util3.getSafeContext
import app.util3.launchSafely as safeLaunch
import app.bus.BusDatabase
import settings.download.DownloadDatabaseUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.debug.ApiResult
import app.debug.MessageManager
import app.debug.MessageManager.NotificationCategory
import app.network.Environment
import podcast2.PodcastHelper
import loyalty.reminder.ReminderScheduler
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import app.bus.api.BusPreferenceClient
import app.coroutines.AppDispatchers
import com.quatador.mobile.client.android.abu.bus.BaseApplication
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2 as AccountHelper
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine
import com.quatador.mobile.client.android.abu.bus.model.preference.RemotePreference
import com.quatador.mobile.client.android.abu.bus.model.preference.readFromLocal
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateScheduler
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.Account2

/**
 * The last two constructor parameters have defaults, so the factory below passes only the
 * application, the account helper and the settings helper.
 */
class SettingsComposeViewModel(
    application: Application,
    private val accountHelper: AccountHelper,
    private val settingsHelper: SettingsHelper,
    private val databaseUpdateUseCase: DownloadDatabaseUseCase = DownloadDatabaseUseCase(),
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io()
) : AndroidViewModel(application) {
    /**
     * Holds the coroutine started by the most recent download() call. cancelDownload() cancels it
     * only while it is still active.
     */
    private var downloadJob: Job? = null
    /**
     * Lets clearData ignore a call while an earlier clear is still running.
     */
    private var clearDataJob: Job? = null

    // ====== Remote preference ======
    private val migratingState = MutableStateFlow(true)
    /**
     * Starts as true, and updateMigrationStatus sets it back to true before each check. The UI
     * therefore reads "migrating" until BusPreferenceClient reports the real status.
     */
    val migrating: StateFlow<Boolean> = migratingState

    // ====== Account ======
    private val accountState =
        MutableStateFlow(
            accountHelper.getCurrentAccount(
                this@SettingsComposeViewModel.getApplication<Application>()
            )
        )
    val account: StateFlow<Account2?> = accountState

    /**
     * On Login the account is re-read from the helper rather than taken from the event. On Logout
     * it is set to null, so account observers see the change.
     */
    private val accountListener = Observer<AccountHelper.AccountEvent> { event ->
        when (event) {
            is AccountHelper.AccountEvent.Login -> {
                accountState.value = accountHelper.getCurrentAccount(
                    this@SettingsComposeViewModel.getApplication<Application>()
                )
            }

            is AccountHelper.AccountEvent.Logout -> {
                accountState.value = null
            }
        }
    }

    // Locale at creation time, compared in hasLocaleChanged()
    private val initialLocale = settingsHelper.locale

    // ====== Database update ======
    val databaseUpdateState = databaseUpdateUseCase.stateFlow

    /**
     * Runs after the property initializers above it. The account is read again here, just before
     * the observer is attached with observeForever. That observer holds this ViewModel until
     * onCleared removes it.
     */
    init {
        settingsHelper.registerListeners()
        accountState.value = accountHelper.getCurrentAccount(getApplication<Application>())
        accountHelper.getLoginEvents().observeForever(accountListener)
    }

    // ====== General settings ======
    val locale = settingsHelper.localeFlow
    val fontSize = settingsHelper.appFontSizeFlow
    val lockScreen = settingsHelper.isLockScreenFlow
    val incrementUpdate = settingsHelper.isIncrementUpdateEnabledFlow
    val option = settingsHelper.autoUpdateOptionFlow
    val interval = settingsHelper.retryIntervalFlow
    val frequency = settingsHelper.updateFrequencyFlow
    val simpleMode = settingsHelper.simpleModeFlow

    // ====== Alarm settings ======
    val alarmRingtone = settingsHelper.alarmServiceRingtoneFlow
    val duration = settingsHelper.alarmDurationFlow
    val type = settingsHelper.alarmTypeFlow

    // ====== Push notification settings ======
    val debugNotificationEnabled = settingsHelper.isNotificationDebugEnabledFlow
    val operationEnabled = settingsHelper.isNotificationOperationEnabledFlow
    val breakingEnabled = settingsHelper.isNotificationBreakingEnabledFlow
    val loyaltyReminderEnabled = settingsHelper.isNotificationLoyaltyPlantEnabledFlow
    /**
     * Read once when the ViewModel is created. A later change to the remote config is not seen
     * until a new instance is built.
     */
    val loyaltyReminderShown: Boolean = RemoteConfig.isLoyaltyPlantReminderEnabled

    // ====== Push notifications ======
    private val clearJobsByType = mutableMapOf<NotificationCategory, Job>()

    val lastUpdateVersion = settingsHelper.lastUpdateVersionFlow
    /**
     * LiveData taken from the update scheduler, so the screen can show the state of the background
     * update worker.
     */
    val workerInfo: LiveData<DatabaseUpdateWorker.UpdateInfo?> =
        DatabaseUpdateScheduler.observeUpdateInfo(getApplication<Application>())
    val environment = settingsHelper.apiEnvironmentFlow

    /**
     * Cancels any request still pending for the same category before starting a new one, so with
     * rapid toggles only the latest request finishes. Any result other than ApiResult.Success
     * calls onDone, which callers use to roll back the stored flag.
     */
    private fun setNotificationSubscription(
        category: NotificationCategory,
        enabled: Boolean,
        onDone: () -> Unit
    ) {
        clearJobsByType[category]?.cancel()
        clearJobsByType[category] = viewModelScope.launch(ioDispatcher.getSafeContext()) {
            // enabled false leads to an unsubscribe and true to a subscribe. Each call sends
            // exactly one request.
            val result = if (!enabled) {
                MessageManager.unsubscribeCategory(category)
            } else {
                MessageManager.subscribeCategory(category)
            }
            if (result !is ApiResult.Success) {
                onDone()
            }
        }
    }

    /**
     * Also resets the use case state even when no job is running, so the download progress shown
     * in the UI returns to its starting state.
     */
    fun cancelDownload() {
        // Cancels download if needed
        if (downloadJob != null && downloadJob!!.isActive) {
            downloadJob!!.cancel()
        }
        databaseUpdateUseCase.resetState()
    }

    // Remote preference
    fun updateMigrationStatus() {
        migratingState.value = true
        // The status check runs on ioDispatcher. The flow is then updated back in viewModelScope.
        viewModelScope.safeLaunch {
            val migrated = withContext(ioDispatcher) {
                BusPreferenceClient.isMigrated()
            }
            migratingState.value = migrated
        }
    }

    fun checkRemotePreference(onChecked: (Boolean) -> Unit) {
        viewModelScope.launch(ioDispatcher) {
            val hasRemote = BusPreferenceClient.hasRemoteDataSynchronously()
            // The result is handed back on the main dispatcher, so onChecked can update UI state
            // directly.
            withContext(AppDispatchers.main()) {
                onChecked(hasRemote)
            }
        }
    }

    fun uploadLocalPreference() {
        viewModelScope.launch(ioDispatcher) {
            // Reads the locally saved stop, route and bus groups and uploads them as the remote
            // preference.
            val preference = readFromLocal(getApplication<Application>())
            BusPreferenceClient.uploadPreferenceSynchronously(preference)
        }
    }

    fun removeRemotePreference() {
        viewModelScope.launch(ioDispatcher) {
            // The remote copy is cleared by uploading three empty groups rather than by a delete
            // call.
            BusPreferenceClient.uploadPreferenceSynchronously(
                RemotePreference(
                    RemoteStopGroup(emptyList(), 0),
                    RemoteRouteGroup(emptyList(), 0),
                    RemoteBusGroup(emptyList(), 0)
                )
            )
        }
    }

    // Database update
    fun setSyncEnabled(enabled: Boolean) {
        DatabaseUpdateScheduler.scheduleUpdate(getApplication<Application>(), enabled)
    }

    fun setEnvironment(environment: Environment) {
        settingsHelper.apiEnvironment = environment
    }

    // General settings
    fun clearData(onCleared: () -> Unit) {
        // A second call made while the first is active does nothing, and its onCleared callback is
        // never invoked.
        if (clearDataJob == null || !clearDataJob!!.isActive) {
            // Launched in GlobalScope, so the clearing steps continue after viewModelScope is
            // cancelled.
            clearDataJob = GlobalScope.launch(
                AppDispatchers.io().getSafeContext()
            ) {
                val context = getApplication<Application>()
                // The database is cleared and then installed again if needed, so the app still has
                // a usable database after the reset.
                BusDatabase.clearDatabase(context)
                BusDatabase.installDatabaseIfNeeded(context)

                // Each named file is looked up in the app's private files directory and deleted
                // only if it exists.
                arrayOf("tcc_prices_v2.tmp", "tcc_prices_v2.zip", "tcc_prices_v2.mp3").forEach { fileName ->
                    val file = context.getFileStreamPath(fileName)
                    if (file.exists()) file.delete()
                }

                // Cache is cleared for every metro line, and stale train files are removed.
                MetroLine.allLines().forEach { line -> clearCache(context, line) }
                TrainHelper.deleteStaleTrainFiles(context, true)

                // Background database sync is turned off once the data has been cleared.
                setSyncEnabled(false)
                // The callback goes through viewModelScope. If the ViewModel has already been
                // cleared, that scope is cancelled and onCleared does not run.
                viewModelScope.launch {
                    onCleared.invoke()
                }
            }
        }
    }

    fun resetState() {
        PodcastHelper.initialize()
    }

    fun download(
        context: Context,
        targetLocale: SettingsHelper.AppLocale
    ) {
        // Any earlier download is cancelled and the use case state is reset before the new job
        // starts. Only one download job is tracked at a time.
        cancelDownload()
        downloadJob =
            viewModelScope.launch {
                databaseUpdateUseCase.start(context, targetLocale)
            }
    }

    fun stopDatabaseUpdate() {
        // Calls clearState on the use case and does not cancel downloadJob. cancelDownload() is
        // the method that cancels the job.
        databaseUpdateUseCase.clearState()
    }

    fun setLocale(locale: SettingsHelper.AppLocale) {
        settingsHelper.locale = locale
    }

    fun setFontSize(fontSize: SettingsHelper.AppFontSize) {
        settingsHelper.appFontSize = fontSize
    }

    fun setSimpleMode(enabled: Boolean) {
        settingsHelper.isSimpleMode = enabled
    }

    fun setIncrementUpdateEnabled(enabled: Boolean) {
        settingsHelper.isIncrementUpdateEnabled = enabled
    }

    fun setOption(option: SettingsHelper.AutoUpdateOption) {
        settingsHelper.autoUpdateOption = option
    }

    fun setInterval(interval: SettingsHelper.RetryInterval) {
        settingsHelper.retryInterval = interval
    }

    fun setFrequency(frequency: SettingsHelper.UpdateFrequency) {
        settingsHelper.updateFrequency = frequency
    }

    fun setLockScreen(enabled: Boolean) {
        settingsHelper.isLockScreen = enabled
    }

    // Alarm settings
    fun setUri(uri: Uri) {
        settingsHelper.alarmServiceRingtone = uri.toString()
    }

    fun setDuration(duration: SettingsHelper.AlarmDuration) {
        settingsHelper.alarmDuration = duration
    }

    fun setType(type: SettingsHelper.AlarmType) {
        settingsHelper.alarmType = type
    }

    // Push notification settings
    fun setLoyaltyReminderEnabled(enabled: Boolean) {
        // The preference is stored first, then the reminders are adjusted. If enabled with no
        // signed-in account, only refreshCheckIn runs. If enabled with an account,
        // scheduleReminders runs. If disabled, rescheduleAll runs.
        settingsHelper.isNotificationLoyaltyPlantEnabled = enabled
        val context: Application = getApplication()
        val scheduler: ReminderScheduler = ReminderScheduler.reminderScheduler
        if (enabled) {
            if (accountHelper.getCurrentAccount(context) == null) {
                scheduler.refreshCheckIn(context)
            } else {
                scheduler.scheduleReminders(context)
            }
        } else {
            scheduler.rescheduleAll(context)
        }
    }

    fun setBreakingEnabled(enabled: Boolean) {
        settingsHelper.isNotificationBreakingEnabled = enabled
        // The flag is set optimistically before the request. If the subscription fails, the lambda
        // writes the opposite value back. For example, enabling sets true, and a failed subscribe
        // restores false.
        setNotificationSubscription(NotificationCategory.Breaking, enabled) {
            settingsHelper.isNotificationBreakingEnabled = !enabled
        }
    }

    fun hasLocaleChanged(): Boolean {
        // The application is assumed to be a BaseApplication, and the cast throws otherwise.
        val app = getApplication<Application>() as BaseApplication
        val currentLocale = settingsHelper.locale
        // Compares the locale captured when this ViewModel was built with the current one. For
        // example, changing from one AppLocale to another makes this return true.
        val localeChanged = (initialLocale != currentLocale)
        // AppEnvironment.init runs whether or not the locale changed.
        AppEnvironment.init(app)
        return localeChanged
    }

    fun setDebugEnabled(enabled: Boolean) {
        settingsHelper.isNotificationDebugEnabled = enabled
        // Same optimistic update and rollback as the breaking-news setting, for the Debug
        // category.
        setNotificationSubscription(NotificationCategory.Debug, enabled) {
            settingsHelper.isNotificationDebugEnabled = !enabled
        }
    }

    fun setOperationEnabled(enabled: Boolean) {
        settingsHelper.isNotificationOperationEnabled = enabled
        // Same pattern for the Operation category. A failed subscribe or unsubscribe restores the
        // previous flag.
        setNotificationSubscription(NotificationCategory.Operation, enabled) {
            settingsHelper.isNotificationOperationEnabled = !enabled
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the observer that init added with observeForever and unregisters the settings
        // listeners.
        accountHelper.getLoginEvents().removeObserver(accountListener)
        settingsHelper.unregisterListeners()
    }

    class SettingsViewModelFactory(
        private val application: Application
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a SettingsComposeViewModel. It is meant only for
         * requests for that class, because the unchecked cast would otherwise fail where the
         * result is used.
         */
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras
        ): T {
            @Suppress("UNCHECKED_CAST")
            return SettingsComposeViewModel(
                application,
                AccountHelper.getInstance(application),
                SettingsHelper(application)
            ) as T
        }
    }
}

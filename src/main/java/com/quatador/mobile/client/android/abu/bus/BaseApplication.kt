package com.quatador.mobile.client.android.abu.bus

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import appconfig.AppConfig
import base.CoreApplication
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.security.ProviderInstaller
import com.quatador.mobile.client.android.abu.bus.core.account.AccountBroadcastReceiver
import com.quatador.mobile.client.android.abu.bus.core.account.AccountChangeObserver
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import com.quatador.mobile.platform.phoenix.core.PhoenixInitializer
import app.estimation.AppPreferences
import app.estimation.CurrentActivityTracker
import comscore.ComScoreTracker
import config.ConfigError
import config.ConfigListener
import config.ConfigProvider
import context.ApplicationContextRegistry
import crash.ErrorReporter
import app.bus.BusDatabase
import di.appModule
import di.dataModule
import featureconfig.FeatureConfig
import app.logging.AppLogger
import app.debug.MessageManager
import app.debug.MessengerAnalytics
import app.debug.MessengerManager
import oathanalytics.AnalyticsSender
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.logger.Level
import podcast2.PodcastHelper
import app.bus.api.BusPreferenceClient
import privacy.PrivacyManager
import app.config.RemoteConfig
import sdkconfig.SdkConfig
import app.settings.AppEnvironment
import app.settings.AppLaunchTimer
import app.settings.EmbraceReporter
import app.settings.IconSetup
import app.settings.SettingsHelper
import app.settings.UserAgent
import app.telemetry.TelemetryLogger
import app.bus.ui.ThemeLifecycleCallbacks
import app.upgrade.ForceUpgradeLifecycle
import app.util3.ActivityLifecycleTracker
import util.GuidProvider
import java.lang.ref.WeakReference

abstract class BaseApplication(
    loggingEnabled: Boolean = false
) : CoreApplication() {
    /**
     * Runs at construction, before onCreate, so the logging flag given by the subclass is already
     * set when the startup sequence begins.
     */
    init {
        AppEnvironment.setLoggingEnabled(loggingEnabled)
    }

    /**
     * Supplied by the subclass; in this class it is used only as the first part of the user agent
     * string built by buildUserAgent.
     */
    abstract val appName: String
    /**
     * Created on first access and then reused, so initAccountListeners removes and re-adds the
     * same AccountChangeObserver instance.
     */
    private val accountLazy by lazy { createAccountManager() }
    /**
     * Built on first read, which happens in setupEnvironment during onCreate; by then the subclass
     * is constructed and appName can be read.
     */
    private val userAgentLazy by lazy { buildUserAgent(this) }
    private val accountManager: Observer<AccountManager2.AccountEvent>
        get() = accountLazy
    private val userAgent: String
        get() = userAgentLazy

    /**
     * Starts the Mobile Ads SDK with an empty completion callback, then marks the listed device
     * IDs as test devices. Any exception from these calls is caught and dropped, so onCreate goes
     * on to the remaining steps.
     */
    private fun initAds() {
        try {
            MobileAds.initialize(applicationContext) { initializationStatus: InitializationStatus ->
                onInitializationComplete(
                    initializationStatus
                )
            }
            // Devices listed here are served test ads
            val testDeviceIds: List<String> = listOf(
                "B3EEABB8EE11C2BE770B684D95219ECB"
            )
            val configuration =
                RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
        } catch (e: Exception) {
        }
    }

    private fun onInitializationComplete(initializationStatus: InitializationStatus) {
    }

    /**
     * Listens for the three account broadcast actions below on the application context; the
     * receiver is created here and no reference to it is kept.
     */
    private fun registerAccountReceiver(application: Application) {
        val context = application.applicationContext
        val accountBroadCastReceiver = AccountBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.quatador.mobile.phoenix.account.set.changed")
        intentFilter.addAction("com.quatador.mobile.phoenix.accounts.sso.started")
        intentFilter.addAction("com.quatador.mobile.phoenix.accounts.sso.finished")
        ContextCompat.registerReceiver(
            context, accountBroadCastReceiver, intentFilter, 4
        )
    }

    private fun registerStopTimeCheck() {
        // StopTimeCheckActivity is the only class passed to PodcastHelper.setup.
        val checkReceivers = setOf(StopTimeCheckActivity::class.java)
        PodcastHelper.setup(this, checkReceivers)
    }

    /**
     * Removing the observer before observeForever keeps it from being attached twice if this runs
     * again; accountManager returns the same lazy instance both times. It also resets
     * BusPreferenceClient.isMigrationChecked to false.
     */
    private fun initAccountListeners() {
        AccountManager2.getInstance(this).getLoginEvents()
            .removeObserver(accountManager)
        AccountManager2.getInstance(this).getLoginEvents()
            .observeForever(accountManager)
        BusPreferenceClient.isMigrationChecked = false
    }

    private fun initPreferences() {
        ErrorReporter.initialize(
            EmbraceReporter
        )
    }

    /**
     * Runs eight setup calls in the listed order, each timed under its own label; initPhoenix
     * comes last, so PhoenixInitializer.init runs after the configs are initialised and fetched.
     */
    private fun initOnCreateTasks() {
        AppLaunchTimer.traceBusAction("initOA") { initOathAnalytics(this) }
        AppLaunchTimer.traceBusAction("initPrivacy") { initPrivacy() }
        AppLaunchTimer.traceBusAction("initYCrashManager") { initCrashReportingTask(this) }
        AppLaunchTimer.traceBusAction("initMessengerManager") { initMessengerManager(this) }
        AppLaunchTimer.traceBusAction("initComeScore") { initComeScore(this) }
        AppLaunchTimer.traceBusAction("initPhoenixRemote") { initPhoenixRemote(this) }
        AppLaunchTimer.traceBusAction("initConfigs") { initConfigs(this) }
        AppLaunchTimer.traceBusAction("initPhoenix") { initPhoenix(this) }
    }

    private fun initOathAnalytics(app: Application) {
        // The build type name is lower-cased before it is passed, e.g. RELEASE becomes release.
        AnalyticsSender.init(app, AppEnvironment.buildType.name.lowercase())
    }

    private fun initPrivacy() {
        // The parameters provider returns a new empty map on each call.
        PrivacyManager
            .setParametersProvider { emptyMap() }
    }

    /**
     * Ends in initPreferences, which registers EmbraceReporter with ErrorReporter.
     */
    private fun initCrashReportingTask(application: BaseApplication) {
        application.initPreferences()
    }

    private fun initMessengerManager(app: Application) {
        // The activity class is set before the messengers are registered; MessageManager is the
        // only messenger.
        MessengerManager.setActivityClass(
            SplashActivity::class.java
        )
        MessengerManager.registerMessengers(
            mutableListOf(
                MessageManager
            ),
            app
        )
    }

    private fun initComeScore(application: Application) {
        ComScoreTracker.getInstance(application)
            .start(application)
    }

    private fun initPhoenixRemote(application: Application) {
        PhoenixInitializer.initRemote(application)
    }

    /**
     * Each config singleton is initialised before fetch(), and SignInCallback is added before
     * fetch() so it is attached before any result can arrive.
     */
    private fun initConfigs(application: Application) {
        val configProvider = ConfigProvider.getInstance(application.applicationContext)
        AppConfig.getInstance().init(application.applicationContext)
        FeatureConfig.getInstance().init(application)
        SdkConfig.getInstance().init(application)
        configProvider.addListener(SignInCallback())
        configProvider.fetch()
    }

    /**
     * PhoenixInitializer.init runs first, then the account receiver is registered and the account
     * manager's client is handed to EmbraceReporter.setUser.
     */
    private fun initPhoenix(application: BaseApplication) {
        PhoenixInitializer.init(application)
        registerAccountReceiver(application)
        EmbraceReporter
            .setUser(
                AccountManager2.getInstance(application)
                    .createClient(application)
            )
    }

    private fun initAdSdkTask(application: BaseApplication) {
        application.initAds()
    }

    private fun initPreferenceMigrationTask(application: BaseApplication) {
        application.initAccountListeners()
    }

    private fun initPodcastTask(application: BaseApplication) {
        application.registerStopTimeCheck()
    }

    /**
     * These wrappers each call one private method on the given instance; onCreate always passes
     * this, so they behave like direct calls.
     */
    private fun setupKoinStep(application: BaseApplication) {
        application.startKoinDi()
    }

    private fun setupIconifyStep(application: BaseApplication) {
        application.initIconify()
    }

    private fun setupEnvironmentStep(application: BaseApplication) {
        application.setupEnvironment()
    }

    private fun initEmbraceStep(application: BaseApplication) {
        application.checkSession()
    }

    private fun preInitWebViewStep(application: BaseApplication) {
        application.setWebViewDataDirectorySuffix()
    }

    private fun setupDatabaseStep(application: BaseApplication) {
        application.initEmbrace()
    }

    private fun logUserPreferenceStep(application: BaseApplication) {
        TelemetryLogger().log(application)
    }

    private fun migrationMetroV1toV2Step(application: BaseApplication) {
        SettingsHelper(application).migrateLegacyMetroDisplay()
    }

    /*
	We set the WebView data directory based on the current processName
	*/
    private fun setWebViewDataDirectorySuffix() {
        // Application.getProcessName needs API 28, so older devices skip the suffix. The suffix
        // must be set before any WebView is used in the process, which is why preInitWebView runs
        // early in onCreate; if WebView throws, the exception is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            // A null or empty process name leaves the default data directory.
            if (!TextUtils.isEmpty(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Only calls BusDatabase.installDatabaseIfNeeded; reached through setupDatabaseStep.
     */
    private fun initEmbrace() {
        BusDatabase.installDatabaseIfNeeded(this)
    }

    private fun setupEnvironment() {
        // Debug builds get DEBUG log level. Assigning UserAgent.agent is the first read of the
        // lazy user agent, and AppEnvironment.init runs after it.
        if (AppEnvironment.isDebug()) AppLogger.setLogLevel(Log.DEBUG)
        UserAgent.agent = userAgent
        AppEnvironment.init(this)
    }

    private fun initIconify() {
        IconSetup.initIconify()
    }

    private fun startKoinDi() {
        // Loads appModule and dataModule with Koin's own logging off; stopKoin in onTerminate is
        // the counterpart.
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@BaseApplication)
            modules(appModule, dataModule)
        }
    }

    private fun installProviderCallback() {
        // Runs asynchronously, so onCreate does not wait for it; success does nothing and a
        // failure only shows a toast in debug builds.
        ProviderInstaller.installIfNeededAsync(this,
            object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {}
                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                    if (AppEnvironment.isDebug()) {
                        GuidProvider.showToast(this@BaseApplication, "provider install failed")
                    }
                }
            })
    }

    private fun buildUserAgent(application: BaseApplication): String {
        // Example: appName BusTrackerTaipei on API 34 gives BusTrackerTaipei/1.85.0/Android/34.
        val sb = StringBuilder()
        sb.append(application.appName)
        sb.append("/1.85.0/Android/")
        sb.append(Build.VERSION.SDK_INT)
        return sb.toString()
    }

    private fun createAccountManager(): AccountChangeObserver {
        return AccountChangeObserver()
    }

    /**
     * Starts EmbraceReporter only when it reports tracking allowed; this is what the initEmbrace
     * label runs.
     */
    private fun checkSession() {
        val instance = EmbraceReporter
        if (instance.isTrackingAllowed()) instance.start2(this)
    }

    override fun onCreate() {
        // Marked before super.onCreate so the launch timer covers the base class setup too;
        // computeAppLaunchDuration at the end closes the measurement.
        AppLaunchTimer.markAppStart()
        super.onCreate()

        // Held weakly, so the registry does not by itself keep this Application reachable.
        ApplicationContextRegistry.setFallbackContext(
            WeakReference(this)
        )

        // setupEnv runs before initOnCreateTasks, so AppEnvironment.init has run by the time
        // initOathAnalytics reads AppEnvironment.buildType.
        AppLaunchTimer.traceBusAction("setupKoin") {setupKoinStep(this)}
        AppLaunchTimer.traceBusAction("setupIconify") {setupIconifyStep(this)}
        AppLaunchTimer.traceBusAction("setupEnv") {setupEnvironmentStep(this)}
        AppLaunchTimer.traceBusAction("initEmbrace") {initEmbraceStep(this)}
        AppLaunchTimer.traceBusAction("preInitWebView") {preInitWebViewStep(this)}

        initOnCreateTasks()
        AppLaunchTimer.traceBusAction("setupDatabase") {setupDatabaseStep(this)}
        MessengerAnalytics.initialize(this)
        // These three callbacks and CurrentActivityTracker are registered in Application.onCreate,
        // before any activity of the process is created.
        registerActivityLifecycleCallbacks(ForceUpgradeLifecycle())
        registerActivityLifecycleCallbacks(ThemeLifecycleCallbacks())
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // Register CurrentActivityTracker
        CurrentActivityTracker.register(this)
        installProviderCallback()
        AppLaunchTimer.traceBusAction("logUserPreference") {logUserPreferenceStep(this)}
        AppLaunchTimer.traceBusAction("migrationMetroV1toV2") {migrationMetroV1toV2Step(this)}
        AppLaunchTimer.traceBusAction("initAdSDK") {initAdSdkTask(this)}
        AppLaunchTimer.traceBusAction("initPreferenceMigration") {initPreferenceMigrationTask(this)}
        AppLaunchTimer.traceBusAction("initPodcast") {initPodcastTask(this)}
        // Last call, so the measured duration includes every step above.
        AppLaunchTimer.computeAppLaunchDuration()
    }

    /**
     * onTerminate is only called in emulated process environments, so stopKoin here does not run
     * on production devices.
     */
    override fun onTerminate() {
        super.onTerminate()
        stopKoin()
    }

    /**
     * Only onSuccess does anything: it copies RemoteConfig.isEmbraceEnabled into
     * AppPreferences.enableEmbrace; an error leaves the stored flag unchanged.
     */
    private class SignInCallback : ConfigListener {
        override fun onError(error: ConfigError) {}
        override fun onSuccess() {
            AppPreferences.enableEmbrace = RemoteConfig.isEmbraceEnabled
        }

        override fun onComplete() {}
    }
}

/*
 * Checks that toggling the loyalty reminder row in settings turns the join-loyalty work in
 * WorkManager on and off. The test prepares the startup provider, a bare account with a saved
 * username, and the loyalty notification setting switched off. It then builds the splash screen
 * and waits for the stub config server's reminder flag. Settings is launched from the intent the
 * splash screen started, and its Compose row is clicked twice. The class setup starts the config
 * server with a JSON data file and points the config URL at it.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.config.RemoteConfig
import app.dashboard.ActivityNavigator
import app.settings.SettingsHelper
import app.worker.TaskScheduler
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import resources.R
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class LoyaltyReminderTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theReminderSettingSchedulesAndCancelsTheJoinReminder() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(app)
        val account = Account("rider@example.com", app.getString(res.R.string.phoenix_account_type_id))
        AccountManager.get(app).addAccountExplicitly(account, null, null)
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("username", account.name).commit()
        // The setting starts off, so the first click below enables it.
        SettingsHelper(app).isNotificationLoyaltyPlantEnabled = false
        val dashboard = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The row's effect depends on this remote flag, so the test waits until the config has
        // arrived.
        StubServers.waitFor("the reminder feature of the config server") { RemoteConfig.isLoyaltyPlantReminderEnabled }

        ActivityNavigator().openSettings(dashboard)
        // The launched scenario is not closed, and the Compose rule finds its content.
        ActivityScenario.launch<android.app.Activity>(shadowOf(dashboard).nextStartedActivity)
        val row = rule.onNodeWithText(app.getString(R.string.settings_loyalty_reminder))
        // The lambda queries WorkManager again on each call and returns only the states of the
        // work tagged for the join reminder.
        val joinWork = { WorkManager.getInstance(app).getWorkInfosByTag(TaskScheduler.WorkerTag.TAG_WORKER_NOTIFICATION_JOIN_LOYALTY.value).get().map { it.state } }
        row.performScrollTo().performClick()
        rule.waitForIdle()
        // One enqueued request is expected after enabling.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), joinWork())

        row.performClick()
        rule.waitForIdle()
        // The same request is expected to be cancelled rather than removed, so the list still has
        // one entry.
        assertEquals(listOf(WorkInfo.State.CANCELLED), joinWork())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            TransitServer.url
            // An absolute path is passed because the server process may not share the test's
            // working directory.
            val server = StubServers.start("config_server.py", "--data", File("stubs/data/loyalty_reminder.json").absolutePath)
            System.setProperty("bus.config.url", "$server/api/v1/config")
        }
    }
}

/*
 * Compose UI tests for the settings screen and the locale database download, run against the stub
 * transit server. Each test first starts the androidx startup provider by hand and binds the
 * podcast service, then launches SettingsActivity through ActivityScenario. It finds rows by their
 * localised text and checks the result through SettingsHelper or the next started intent. The last
 * two tests use AppEnvironment and DownloadDatabaseUseCase directly, with no screen open.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.resources2.ResourceIds2
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.passby.PassbyActivity
import com.quatador.mobile.client.android.abu.bus.settings.colors.ColorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import settings.download.DownloadDatabaseUseCase
import settings.download.DownloadDatabaseUseCase.DownloadState
import resources.R
import stubs.StubServers.waitFor
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Reading TransitServer.url initialises the stub server object once before any test in the
     * class.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
        }
    }

    /**
     * An empty compose rule owns no activity; it attaches to whichever compose screen
     * ActivityScenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun startProcessProviders() {
        // The manifest's startup provider runs at process start on a device; Robolectric creates
        // providers only on request.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * onActivity runs its block before launch-and-onActivity returns, so `activity` is assigned by
     * the time it is returned.
     */
    private fun openSettings(): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { activity = it }
        return activity
    }

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    /**
     * True when at least one node currently shows exactly this text; it is used as a non-throwing
     * check inside polls.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun simpleModeRowStoresTheSetting() {
        val activity = openSettings()
        // performScrollTo is needed because the row may lie below the first screenful, and a click
        // on an unplaced node would not reach it.
        rule.onNodeWithText(text(R.string.settings_simple_mode)).performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(SettingsHelper(activity).isSimpleMode)
    }

    @Test
    fun colourRowOpensTheColourScreen() {
        val activity = openSettings()
        rule.onNodeWithText(text(R.string.settings_ui_color)).performScrollTo().performClick()
        assertEquals(ColorActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun englishDownloadsItsDatabaseAndTheScreensShowItsNames() {
        val activity = openSettings()
        rule.onNodeWithText(text(ResourceIds2.localeTitle)).performScrollTo().performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText(text(ResourceIds2.localeConfirmLabel)).performClick()
        // The wait ends on success or on the retry dialog, so a failed download stops the poll at
        // once. The assertFalse that follows tells the two cases apart.
        waitFor("the language database") {
            SettingsHelper(activity).locale == SettingsHelper.AppLocale.English || shown(text(ResourceIds2.downloadRetryTitle))
        }
        assertFalse(shown(text(ResourceIds2.downloadRetryTitle)))
        assertEquals(SettingsHelper.AppLocale.English, SettingsHelper(activity).currentDbLang)

        PassbyActivity.launch("Taipei Main Station", 121.517, 25.0478, activity)
        ActivityScenario.launch<PassbyActivity>(shadowOf(activity).nextStartedActivity)
        waitFor("the pass-by paths") { shown("To Zhuangjing") }
    }

    @Test
    fun aChosenLanguageLeavesAPhoneOnThePhoneLayout() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        SettingsHelper(app).locale = SettingsHelper.AppLocale.English
        AppEnvironment.init(app)
        assertFalse(AppEnvironment.isTablet())
    }

    @Test
    fun aDownloadClearedWhileItRunsStaysIdle() {
        // The download runs on an IO coroutine so the test thread can clear the state while it is
        // Downloading. After the job completes the state must still be Idle, so the finished
        // download must not overwrite the cleared state.
        val download = DownloadDatabaseUseCase()
        val job = CoroutineScope(Dispatchers.IO).launch {
            download.start(ApplicationProvider.getApplicationContext(), SettingsHelper.AppLocale.English)
        }
        waitFor("the download to start") { download.stateFlow.value == DownloadState.Downloading }
        download.clearState()
        waitFor("the download to end") { job.isCompleted }
        assertEquals(DownloadState.Idle, download.stateFlow.value)
    }
}

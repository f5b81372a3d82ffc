/*
 * Migrates local favourite stops to a signed-in rider's account through the settings screen. The
 * test stores a local group, signs a rider in, clicks the migrate row, builds MigrationActivity
 * from the started intent, and waits for AppPreferences to record the migration. It then reads the
 * rider's groups straight from the preference stub and reloads favourites through
 * FavoriteStopService to compare group ids. Coroutines run on GlobalScope and are awaited by
 * polling until their result is set.
 */
package com.quatador.mobile.client.android.abu.bus.core.favorites.migration

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.estimation.AppPreferences
import app.favorites.stop.FavoriteStopService
import app.model.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import com.quatador.mobile.client.android.abu.bus.settings.SettingsActivity
import com.quatador.mobile.platform.phoenix.core.SignedInRider
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import passby.StopsAddRepository
import podcast2.PodcastServiceBinding
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class MigrationActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun bind() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quatador.mobile.client.android.abu.bus.androidx-startup")
        PodcastServiceBinding.bind(app)
    }

    /**
     * Builds a route 307 stop with the given name, passing id in two positions.
     */
    private fun stop(id: Int, name: String) = Stop("tpe", 10307, "307", 0, "To Zhuangjing", id, name, id, 121.5, 25.0)

    @Test
    fun settingsMigrateRowUploadsTheLocalFavouritesToTheRidersAccount() {
        var added: Result<*>? = null
        // The wait only needs added to be set; it does not check whether the Result is a success.
        GlobalScope.launch { added = StopsAddRepository().addStopsToNewGroup(listOf(stop(2, "Xinpu"), stop(3, "Longshan Temple")), "Commute") }
        StubServers.waitFor("local favourites stored") { added != null }
        // The same name is sent as the T cookie when the groups are read back below.
        SignedInRider.signIn(app, "migrating-rider")

        lateinit var settings: Activity
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { settings = it }
        rule.onNodeWithText(app.getString(resources.R.string.settings_migrate)).performScrollTo().performClick()
        val migration = Robolectric.buildActivity(MigrationActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        StubServers.waitFor("the upload") { AppPreferences.instance.preferenceMigrated == 2 }

        val held = URL("${System.getProperty("bus.preference.url")}/api/preference/v1/apps/bustaipei/groups/stop").openConnection()
            .apply { setRequestProperty("Cookie", "T=migrating-rider") }.getInputStream().reader().readText()
        // single fails if the account holds no group named Commute or more than one.
        val commute = JSONObject(held).getJSONArray("stopGroups").let { groups ->
            (0 until groups.length()).map { groups.getJSONObject(it) }.single { it.getString("name") == "Commute" }
        }
        val stops = commute.getJSONArray("stops")
        // Stop ids must come back in the order they were added.
        assertEquals(listOf(2, 3), (0 until stops.length()).map { stops.getJSONObject(it).getInt("stopId") })

        // Migrated, the favourites are read back from the account: the group now carries the server's id.
        var remote: Result<List<FavoritesActivity.FavoriteEntry>>? = null
        GlobalScope.launch { remote = FavoriteStopService.reload(true) }
        StubServers.waitFor("favourites read from the account") { remote != null }
        assertEquals(commute.getInt("id"), remote!!.getOrThrow().single { it.name == "Commute" }.group.id)
        // Winds the migration activity's lifecycle down after the checks.
        migration.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtThisMachine() {
            // Runs once before the class's tests; the test later takes the stub's base URL from
            // the bus.preference.url property.
            TransitServer.url
            StubServers.preferenceServer()
        }
    }
}

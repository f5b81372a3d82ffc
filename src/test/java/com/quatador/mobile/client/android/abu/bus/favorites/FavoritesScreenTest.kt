/*
 * Runs the favourites group lifecycle end to end. It adds two groups through StopsAddRepository
 * and opens FavoritesActivity through the navigator. It renames the first group through the rename
 * dialog and removes the second through the manage-stops fragment. It then reloads favorites.xml
 * to check what was stored. Last, it checks the exact-alarm hint snackbar. Each change is awaited
 * with settle, which polls the pager's page titles, and idle() advances the main looper 200 ms
 * between UI steps.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.bus.dialog.ChoiceDialogFragment
import app.bus.input.BusInputLayout
import app.dashboard.ActivityNavigator
import app.lorsalia.GroupRenameDialog
import app.model.Stop
import app.resources2.ViewIds
import app.transit.menu.StopActions
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import androidx.viewpager.widget.ViewPager
import favorites.DatabaseContents
import favorites.edit.FavoritesRemoveFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import passby.StopsAddRepository
import stubs.StubServers
import stubs.TransitServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext())
    }

    /**
     * Only the id-dependent fields vary, so stop(3) is named "Stop 3"; the other fields are fixed.
     */
    private fun stop(id: Int) = Stop("tpe", 10, "R10", 1, "to Zoo", id, "Stop $id", id, 121.5, 25.0)

    /**
     * idleFor advances the clock by 200 ms, so delayed tasks due in that window run as well as
     * those already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    @Test
    fun groupsAreAddedRenamedAndRemovedFromTheFavouritesScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var added: Result<*>? = null
        // The two additions run in order in the splash's lifecycleScope, and only the second
        // result is stored, so a non-null added means both have finished.
        splash.lifecycleScope.launch {
            StopsAddRepository().addStopsToNewGroup(listOf(stop(1), stop(2)), "Work")
            added = StopsAddRepository().addStopsToNewGroup(listOf(stop(3)), "Gym")
        }
        StubServers.waitFor("groups added") { added != null }
        ActivityNavigator().openFavorites(splash)
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val activity = screen.get()
        val pages = activity.findViewById<ViewPager>(ViewIds.viewPager)
        // Each read idles the looper first, then lists every page title from the pager adapter.
        val titles = { idle(); (0 until pages.adapter!!.count).map { pages.adapter!!.getPageTitle(it).toString() } }
        settle(listOf("Work", "Gym"), titles)
        // Page 0 is selected before the rename, and the expected titles show the rename applying
        // to the first group.
        pages.currentItem = 0
        idle()

        shadowOf(activity).clickMenuItem(ViewIds.renameGroup)
        idle()
        val rename = activity.supportFragmentManager.findFragmentByTag("fragment_dialog_group_rename") as GroupRenameDialog
        // The new name is set straight on the input layout before the dialog's positive button is
        // pressed.
        rename.dialog!!.findViewById<BusInputLayout>(ViewIds.group_name_input).text = "Office"
        (rename.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(listOf("Office", "Gym"), titles)
        // After the confirm the rename dialog fragment must be gone.
        assertNull(activity.supportFragmentManager.findFragmentByTag("fragment_dialog_group_rename"))

        shadowOf(activity).clickMenuItem(ViewIds.manageStops)
        idle()
        val manage = activity.supportFragmentManager.findFragmentByTag("tag_favorite_edit_fragment") as FavoritesRemoveFragment
        // The id of the group at index 1, the second group, is passed with an empty callback,
        // which opens the removal dialog.
        manage.deleteStops(intArrayOf(activity.viewModel().groupsResult.value!!.data!![1].group.id)) {}
        idle()
        val remove = manage.childFragmentManager.findFragmentByTag("fragment_dialog_group_remove") as ChoiceDialogFragment
        var crash: Throwable? = null
        // While the removal runs, any uncaught exception on this thread is recorded instead of
        // ending the test, so a crash fails the assertNull below; the handler is cleared
        // afterwards.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        (remove.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(listOf("Office"), titles)
        Thread.currentThread().uncaughtExceptionHandler = null
        assertNull(crash)

        // Reloading from favorites.xml checks that both the rename and the removal were written to
        // storage, not only shown.
        val stored = DatabaseContents(activity, File(activity.filesDir, "favorites.xml")).also { it.load(activity) }
        assertEquals(listOf("Office"), stored.favoriteGroups.map { it.name })

        // A reminder that finds exact alarms denied shows a hint whose button opens their settings.
        StopActions.showAddFavoriteAction(activity, 0, null)
        // Idling lets the hint snackbar appear before its text is read.
        idle()
        val hint = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Reminders need exact alarms. Allow them in settings.", hint.text.toString())
        // The screen is torn down and the looper is idled for a second, so pending work runs
        // before the test ends.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * runCatching swallows the timeout from waitFor, so a failure is reported by assertEquals with
     * the expected and actual values; the wait label is the expected value's text.
     */
    private fun <T> settle(expected: T, actual: () -> T) {
        runCatching { StubServers.waitFor("$expected") { actual() == expected } }
        assertEquals(expected, actual())
    }

    /**
     * Returns the view model instance the activity itself uses, so its group list matches what the
     * screen shows.
     */
    private fun FavoritesActivity.viewModel() =
        androidx.lifecycle.ViewModelProvider(this)[FavoritesViewModel::class.java]

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Reads the property once before any test in the class.
            TransitServer.url
        }
    }
}

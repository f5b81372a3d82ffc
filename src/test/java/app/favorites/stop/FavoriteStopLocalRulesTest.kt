package app.favorites.stop

import androidx.test.core.app.ApplicationProvider
import app.model.Stop
import android.content.Context
import context.ApplicationContextRegistry
import favorites.AppDatabaseProvider
import favorites.DatabaseContents
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class FavoriteStopLocalRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun stop(id: Int) = Stop("tpe", 10, "R10", 1, "to Zoo", id, "Stop $id", id, 121.5, 25.0)

    @Test
    fun groupEditsKeepOneGroupAndPersist() = runBlocking {
        ApplicationContextRegistry.setFallbackContext(WeakReference(context))
        val local = FavoriteStopService.FavoriteStopLocalDelegate()
        val defaultName = local.label

        var groups = local.addItemsToNewGroup(listOf(stop(1), stop(2), stop(3)), "Work")
        val work = groups.first { it.name == "Work" }.group
        groups = local.reorderGroupItem(intArrayOf(2, 0, 1), work.id)
        assertEquals(listOf(3, 1, 2), groups.first { it.group.id == work.id }.group.getFavorites().map { it.stop.stopId })

        groups = local.renameGroup("Office", work.id)
        assertEquals("Office", groups.first { it.group.id == work.id }.name)

        // Removing every group leaves one empty default group.
        groups = local.removeGroups(groups.map { it.group.id }.toIntArray())
        assertEquals(listOf(defaultName), groups.map { it.name })
        assertEquals(0, groups.single().group.count)

        // The last stop of the only group empties it and the group takes the default name.
        local.addItem(stop(7), groups.single().group.id)
        groups = local.renameGroup("Home", groups.single().group.id)
        groups = local.removeItem(stop(7), groups.single().group.id)
        assertEquals(listOf(defaultName), groups.map { it.name })

        local.addItemsToNewGroup(listOf(stop(5)), "School")
        val stored = DatabaseContents(context, File(context.filesDir, "favorites.xml")).also { it.load(context) }
        assertEquals(listOf(defaultName, "School"), stored.favoriteGroups.map { it.name })
        assertEquals(listOf("Stop 5"), stored.favoriteGroups[1].getFavorites().map { it.stop.stopName })
        assertEquals(AppDatabaseProvider.getDatabase(context).favoriteGroups.size, stored.favoriteGroups.size)

        // Groups are removed by id, also once ids and positions differ.
        groups = local.addItemsToNewGroup(listOf(stop(6)), "Gym")
        groups = local.removeGroups(intArrayOf(groups.first { it.name == defaultName }.group.id))
        groups = local.removeGroups(intArrayOf(groups.first { it.name == "Gym" }.group.id))
        assertEquals(listOf("School"), groups.map { it.name })
    }
}

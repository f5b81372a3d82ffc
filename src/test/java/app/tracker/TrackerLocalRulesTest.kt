/*
 * Runs the local bus tracker delegate through add, reorder, update and remove on group 0. A second
 * delegate then reloads from storage and must return the same trackers as the first delegate's
 * last result. Each call returns the list of groups, and here it holds one group.
 */
package app.tracker

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup.BusGroup.Bus
import context.ApplicationContextRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackerLocalRulesTest {
    @Test
    fun trackersAreAddedSortedRenamedAndRemovedAcrossReloads() = runBlocking {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
        val local = FavoriteBusDelegateFactory.LocalBusDelegate()

        local.addItem(Bus("Home bus", "123-A+B"), 0)
        local.addItem(Bus("Work bus", "456-CD"), 0)
        // New position i takes old index order[i], so 1, 0 swaps the two buses.
        var group = local.reorderGroupItem(intArrayOf(1, 0), 0).single()
        assertEquals(listOf("456-CD", "123-A+B"), group.buses!!.map { it.licensePlate })

        // updateItem gives the same licence plate a new name.
        group = local.updateItem(Bus("Home bus", "123-A+B"), Bus("School 50%", "123-A+B"), 0).single()
        group = local.removeItem(Bus("Work bus", "456-CD"), 0).single()

        // A fresh delegate reads the trackers back from storage unchanged.
        val reloaded = FavoriteBusDelegateFactory.LocalBusDelegate().reload().single()
        // The Bus built with a null third argument equals the reloaded one, and the names and
        // plates that contain + and % come back as written.
        assertEquals(listOf(Bus("School 50%", "123-A+B", null)), reloaded.buses)
        assertEquals(group.buses, reloaded.buses)
    }
}

/*
 * Opens the bus database in a fresh Robolectric app. Checks that a bundled copy is written to the
 * app's database path and can be queried for routes and stops.
 */
package app.bus

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BusDatabaseTest {
    @Test
    fun bundledDatabaseIsInstalledOnFirstOpen() {
        val context = ApplicationProvider.getApplicationContext<Application>()

        // use closes the database even when an assertion fails.
        BusDatabase.openBusDatabase(context).use { db ->
            assertTrue(context.getDatabasePath("bus.sqlite").exists())
            assertEquals(listOf("307"), BusDatabase.findRoutesByName(db, "307").map { it.routeName })
            assertEquals(5, BusDatabase.getStopsOnPath(db, 10307, 0).size)
        }
    }
}

/*
 * Tests how TrainHelper parses a timetable description into origin, destination and line label. It
 * also tests the train type lookups for a name and an int, each with a default. Only direction and
 * description differ between the timetables built here.
 */
package app.railway

import app.train.TrainTimetable
import app.train.TrainType
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper.parseDescription
import org.junit.Assert.assertEquals
import org.junit.Test

class StationTimetableRulesTest {

    private fun timetable(direction: String, description: String) =
        TrainTimetable("1", "tra", "3", "105", "", direction, description, "", 0L, 0L, "")

    @Test
    fun lineLabelAndTerminalAreSplitOffTheDescriptionByDirection() {
        val labels = setOf("Mountain", "Coast")
        // For direction 0 the label trails the text; for direction 1 it leads.
        val southbound = timetable("0", "Keelung - Pingtung Mountain").parseDescription(labels)
        assertEquals(TrainHelper.TimetableDescription("Keelung", "Pingtung", "Mountain"), southbound)
        val northbound = timetable("1", "Coast Pingtung - Keelung").parseDescription(labels)
        assertEquals(TrainHelper.TimetableDescription("Pingtung", "Keelung", "Coast"), northbound)
        // No label: the whole text is the two stations.
        assertEquals(TrainHelper.TimetableDescription("Taipei", "Hualien", null), timetable("0", "Taipei - Hualien").parseDescription(labels))

        val types = mapOf("3" to TrainType("3", "Tze-Chiang", 0xFFE63A2E.toInt()))
        // The mapper { it } returns the type name unchanged; type 9 is absent, so both lookups
        // below fall back to their defaults.
        assertEquals("Tze-Chiang", TrainHelper.getTypeStringOrDefault(types, "3", { it }, "Train"))
        assertEquals("Train", TrainHelper.getTypeStringOrDefault(types, "9", { it }, "Train"))
        assertEquals(7, TrainHelper.getTypeIntOrDefault(types, "9", 7))
    }
}

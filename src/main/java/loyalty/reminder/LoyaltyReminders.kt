/*
 * Renders a plain text status view of both loyalty reminders. For join and check-in it shows the
 * stored display count and the id and state of each enqueued work item, read from the shared
 * ReminderScheduler. ReminderScreen only delegates to the private Preview.
 */
package loyalty.reminder

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.estimation.AppPreferences

@Composable
internal fun ReminderScreen() {
    Preview()
}

@Composable
private fun Preview() {
    val context = LocalContext.current
    val reminderScheduler = ReminderScheduler.reminderScheduler
    // Each WorkInfo becomes "id state", and entries are joined with the default comma separator,
    // so no enqueued work gives an empty line.
    val joinInfo = reminderScheduler.getJoinWorkInfo(context).joinToString {
        "${it.id} ${it.state}"
    }
    val checkInInfo = reminderScheduler.getCheckInWorkInfo(context).joinToString {
        "${it.id} ${it.state}"
    }
    Text(
        """
            "join"
            "display count" ${AppPreferences.instance.getJoinDisplayCount()}
            $joinInfo
            
            "checkIn"
            "display count" ${AppPreferences.instance.getCheckInDisplayCount()}
            $checkInInfo
        """.trimIndent(),
        modifier = Modifier
            .padding(12.dp)
    )
}

/*
 * Holds one train record with its service window; schedules default to an empty list when not
 * given.
 */
package transit.raw

import app.train.TrainSchedule2
import java.util.Date

data class RawTrainInfo(
    val trainId: String,
    val providerId: String,
    val line: String,
    val type: String,
    val code: String,
    val direction: String,
    val begTime: Date,
    val endTime: Date,
    val description: String,
    val remark: String,
    val properties: String,
    val schedules: List<TrainSchedule2> = emptyList()
)

/*
 * A schedule list entry that carries preformatted row texts along with the TrainSchedule they came
 * from.
 */
package app.railway2

import app.train.TrainSchedule

data class TrainScheduleItem(
    val trainName: String,
    val arrivalTime: String,
    val departureTime: String,
    val a11yContentDescription: String,
    val schedule: TrainSchedule
) : ScheduleItem

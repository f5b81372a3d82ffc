/*
 * Holds what the train info screen renders: title, remark and list items.
 */
package app.railway2

import kotlinx.collections.immutable.ImmutableList

data class TrainInfoScreenData(
    val fullName: String,
    val remark: String,
    val hasSchedules: Boolean,
    val listItems: ImmutableList<ScheduleItem>
)

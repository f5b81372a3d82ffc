/*
 * Describes one train and its station schedules, with a display label.
 */
package app.train

import app.collections.CollectionUtils
import app.collections.ItemList

data class TrainInfo(
    val trainId: String,
    val providerId: String,
    val line: String,
    val type: String,
    val code: String,
    val direction: String,
    val description: String,
    val remark: String,
    val properties: String,
    val schedules: ItemList<TrainSchedule> = CollectionUtils.emptyList(),
) {
    /**
     * Computed once per instance. For example, code "123" with description "Express" gives "123
     * (Express)". Being outside the constructor, it is not part of equals.
     */
    val displayName: String = "$code ($description)"
}

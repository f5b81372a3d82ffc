/*
 * Immutable record of one train entry, with arrival and departure times stored as millisecond
 * longs.
 */
package app.train

data class TrainTimetable(
    val trainId: String,
    val providerId: String,
    val type: String,
    val code: String,
    val route: String,
    val direction: String,
    val description: String,
    val remark: String,
    val arrTimeMillis: Long,
    val depTimeMillis: Long,
    val delayMessage: String,
){
    /**
     * True only when direction is exactly "0"; any other string, including "1" or empty, gives
     * false.
     */
    val isDirectionZero: Boolean get() = this.direction == "0"
}

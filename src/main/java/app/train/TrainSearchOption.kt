/*
 * Lists whether a train search matches departure or arrival time, each with a string resource and
 * a text label.
 */
package app.train

import androidx.annotation.StringRes
import app.resources2.ResourceIds2

enum class TrainSearchOption(
    @StringRes val labelRes: Int,
    val label: String,
) {
    Departure(ResourceIds2.xb, "departure"),
    Arrival(ResourceIds2.wb, "arrival"),
    ;
}

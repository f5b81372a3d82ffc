/*
 * Lists the columns of a train info row, each with a layout weight and a label string resource;
 * the three weights add up to 1.
 */
package app.railway

import androidx.annotation.StringRes
import app.resources2.ResourceIds2

enum class TrainInfoField(val weight: Float, @StringRes val labelRes: Int) {
    TRAIN_NUMBER_AND_TYPE(0.4f, ResourceIds2.trainNumberAndType),
    TERMINAL_STATION(0.3f, ResourceIds2.terminalStation),
    DEPARTURE_TIME(0.3f, ResourceIds2.departureTime),
}

package data

import androidx.annotation.StringRes
import resources.R

/**
 * Columns of a station timetable row; the weights add up to 1 so titles and rows line up.
 */
enum class StationTimetableColumn(val weight: Float, @StringRes val titleRes: Int) {
    TRAIN_NUMBER_AND_TYPE(0.35f, R.string.station_timetable_train),
    TERMINAL_STATION(0.4f, R.string.station_timetable_terminal),
    DEPARTURE_TIME(0.25f, R.string.station_timetable_departure),
}

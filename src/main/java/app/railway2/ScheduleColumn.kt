/*
 * Defines the three columns of a train schedule row. Each column pairs a layout weight, a header
 * label resource and a function that turns a TrainSchedule into its cell text. The weights add up
 * to 1.0 (0.4 + 0.3 + 0.3), so the columns share a row's width in those proportions. The two time
 * columns format their millisecond values with a pattern read from resources.
 */
package app.railway2

import android.content.Context
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import app.train.TrainSchedule
import resources.ResourceIds

enum class ScheduleColumn(
    val weight: Float,
    val labelResId: Int,
    val textProvider: (ctx: Context, schedule: TrainSchedule) -> String
) {
    STATION_NAME(
        weight = 0.4f,
        labelResId = ResourceIds.stationNameLabel,
        textProvider = { ctx, schedule -> getStationNameText(ctx, schedule) }
    ),
    ARRIVAL_TIME(
        weight = 0.3f,
        labelResId = ResourceIds.arrivalTimeLabel,
        textProvider = { ctx, schedule -> getArrivalTimeText(ctx, schedule) }
    ),
    DEPARTURE_TIME(
        weight = 0.3f,
        labelResId = ResourceIds.departureTimeLabel,
        textProvider = { ctx, schedule -> getDepartureTimeText(ctx, schedule) }
    );

    companion object {
        private fun getStationNameText(ctx: Context, schedule: TrainSchedule): String {
            return schedule.stationName
        }

        /**
         * Looks up the format pattern on each call instead of caching it. Arrival and departure
         * use the same pattern, so their cells always format alike.
         */
        private fun getArrivalTimeText(ctx: Context, schedule: TrainSchedule): String {
            return TrainHelper.formatTime(
                schedule.arrTimeMillis,
                ctx.getString(ResourceIds.timeFormat)
            )
        }

        private fun getDepartureTimeText(ctx: Context, schedule: TrainSchedule): String {
            return TrainHelper.formatTime(
                schedule.depTimeMillis,
                ctx.getString(ResourceIds.timeFormat)
            )
        }
    }
}

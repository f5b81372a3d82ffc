/*
 * Converts a TrainTimetable into a TrainSearchResult. It returns null when the timetable, its
 * info, the train number, the origin departure, the destination arrival, or a known type code is
 * missing. Missing names, id, line, fare, colour and suspension state fall back to empty, null or
 * Normal instead. Duration is split into whole hours and leftover minutes from the two stop times.
 */
package train.search

import android.graphics.Color
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule

/**
 * 火车搜索结果映射器 - 将 TrainTimetable 转换为 TrainSearchResult
 */
fun toTrainSearchResult(timetable: TrainSchedule.TrainTimetable?): TrainSearchResult? {
    if (timetable == null) return null

    val info = timetable.info ?: return null
    val trainNo = info.trainNo ?: return null

    val trainId = timetable.info.trainId ?: ""
    val nameZh = info.type?.zh ?: ""
    val nameEn = info.type?.en ?: ""
    val line = TrainSearchResult.TrainLine.fromCode(info.line)
    // Only the first fare is used, and an empty or absent list gives null.
    val fare = timetable.fares?.getOrNull(0)?.price

    val departureTimeValue = timetable.originStopTime?.departureTime ?: return null
    val arrivalTimeValue = timetable.destinationStopTime?.arrivalTime ?: return null
    // This counts sequence steps between the origin and destination stops, so sequences 3 and 10
    // give 7. A missing sequence counts as 0.
    val durationStation = (timetable.destinationStopTime.sequence ?: 0) -
            (timetable.originStopTime.sequence ?: 0)

    // An unparsable colour string makes parseColor throw, and that throw becomes null instead of
    // failing the whole mapping.
    val color = info.typeCodeColor?.let {
        try {
            Color.parseColor(it)
        } catch (e: Exception) {
            null
        }
    }

    val suspended = TrainSearchResult.SuspendedState.fromCode(info.suspendedFlag)
        ?: TrainSearchResult.SuspendedState.Normal
    // An unrecognised type drops the whole row instead of defaulting it.
    val type = TrainSearchResult.TrainType.fromCode(info.typeCode) ?: return null
    val duration = arrivalTimeValue.time - departureTimeValue.time
    // For 9,000,000 ms this gives 2 hours. The next line gives 150 % 60 = 30 minutes.
    val durationHour = duration / 3600000L
    val durationMinutes = duration / 60000L % 60

    // Each flag is true only when its value is exactly 1. delayMinutes is always 0 and parentChild
    // always false here.
    return TrainSearchResult(
        number = trainNo,
        id = trainId,
        nameZH = nameZh,
        nameEN = nameEn,
        line = line,
        fare = fare,
        departureTimeMillis = departureTimeValue.time,
        arrivalTimeMillis = arrivalTimeValue.time,
        durationHours = durationHour,
        durationMinutes = durationMinutes,
        stationCount = durationStation,
        type = type,
        color = color,
        daily = info.dailyFlag == 1,
        extraTrain = info.extraTrainFlag == 1,
        overNight = info.overNightFlag == 1,
        wheelChair = info.wheelChairFlag == 1,
        parentChild = false,
        breastFeed = info.breastFeedFlag == 1,
        bike = info.bikeFlag == 1,
        delayMinutes = 0,
        suspended = suspended
    )
}

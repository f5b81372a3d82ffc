/*
 * Collects all pages of one train schedule search into a single list. fetch unpacks the search
 * condition and passes the option's label as a string. fetchSchedules then calls
 * FetchTrainScheduleUseCase repeatedly with a growing offset and converts each timetable, dropping
 * entries the conversion maps to null.
 */
package app.railway.schedule

import app.train.TrainSearchCondition
import train.search.TrainSearchResult
import train.search.toTrainSearchResult

class FetchFullTrainScheduleUseCase(
    private val fetchTrainScheduleUseCase: FetchTrainScheduleUseCase = FetchTrainScheduleUseCase()
) {
    suspend fun fetch(condition: TrainSearchCondition): List<TrainSearchResult> {
        return fetchSchedules(
            fromStationId = condition.fromStationId,
            toStationId = condition.toStationId,
            startDatetime = condition.startDatetime,
            endDatetime = condition.endDatetime,
            searchOption = condition.searchOption.label
        )
    }

    // Pages through the schedule until the reported total is reached, a page comes back empty or a request fails.
    private suspend fun fetchSchedules(
        fromStationId: String,
        toStationId: String,
        startDatetime: String,
        endDatetime: String,
        searchOption: String
    ): List<TrainSearchResult> {
        val results = mutableListOf<TrainSearchResult>()
        var offset = 0
        // -1 means no page has been read yet, so total comes only from the first successful page.
        // A null total becomes 0, which ends the loop after that page.
        var total = -1
        var finished = false

        while (!finished) {
            val result = fetchTrainScheduleUseCase.fetch(
                fromStationId = fromStationId,
                toStationId = toStationId,
                startDatetime = startDatetime,
                endDatetime = endDatetime,
                offset = offset,
                searchOption = searchOption
            )
            result.onSuccess { schedule ->
                if (total == -1) {
                    total = schedule.total ?: 0
                }
                val items = schedule.trainTimetables.orEmpty()
                // The offset grows by the raw item count, not the converted count. For example,
                // with the default limit of 500 and a total of 1200, requests use offsets 0, 500
                // and 1000.
                offset += items.size
                results += items.mapNotNull { train ->
                    toTrainSearchResult(train)
                }
                finished = results.size >= total || items.isEmpty()
            }
            result.onFailure {
                finished = true
            }
        }

        return results.toList()
    }
}

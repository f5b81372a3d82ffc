/*
 * Orders estimation updates by how soon each bus arrives and remembers where each stop landed in
 * the most recent ordering. Call updateStops first: it returns the sorted list and rebuilds the
 * key-to-position map that indexOf and hasStops read. Until then, the map is empty.
 */
package passby

import app.estimation2.EstimationUpdate
import app.model.ArrivalStatus
import app.model.Stop
import java.util.Calendar
import java.util.regex.Pattern

/**
 * The default parser turns an "H:M" clock message into the number of seconds until that time next
 * occurs. At 09:15, "09:45" gives about 1800. A message in any other shape gives -1.
 */
class StopSorter(
    private val messageToSecondsParser: (String) -> Int = { message ->
        if (!Pattern.matches("^\\d+:\\d+$", message)) {
            -1
        } else {
            val (hour, minute) = Regex(":").split(message, 0).map { it.toInt() }
            val today = Calendar.getInstance()
            val time = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            }
            // A time that has already passed today is taken as tomorrow, so at 10:30, "10:00"
            // gives about 84600.
            if (today.after(time)) {
                time.add(Calendar.DATE, 1)
            }
            (time.timeInMillis - today.timeInMillis).toInt() / 1000
        }
    }
) {
    private fun stopKey(stop: Stop) = "${stop.routeKey} ${stop.pathId}"

    // Maps each stop key to its index in the last sorted list.
    private val secondsByStopKey = HashMap<String, Int>()

    // Sorts by routeName, then by pathName when the route names are equal.
    private fun compareStops(a: Stop, b: Stop) = a.routeName.compareTo(b.routeName).let { c ->
        if (c == 0) {
            a.pathName.compareTo(b.pathName)
        } else {
            c
        }
    }

    // Loading gives -1, which means unknown. Otherwise a parsable clock message wins, then
    // raw.seconds, then 0. For example, raw seconds of 120 with a non-clock message gives 120.
    private fun secondsUntilArrival(update: EstimationUpdate) = update.estimation.let { estimation ->
        val rawSeconds = estimation.raw?.seconds ?: 0
        when (estimation.status) {
            ArrivalStatus.Loading -> -1
            else -> {
                messageToSecondsParser(estimation.raw?.message ?: "")
                    .takeIf { it != -1 } ?: rawSeconds
            }
        }
    }

    private fun compareByArrival(a: EstimationUpdate, b: EstimationUpdate): Int {
        val aSecondsUntilArrival = secondsUntilArrival(a)
        val bSecondsUntilArrival = secondsUntilArrival(b)
        // Known times come before unknown ones, so a=60 and b=-1 returns -1. Two known times sort
        // ascending, and equal times fall back to the name order. Two unknown times sort by name
        // alone.
        return if (aSecondsUntilArrival >= 0 && bSecondsUntilArrival >= 0) {
            (aSecondsUntilArrival - bSecondsUntilArrival)
                .takeUnless { it == 0 }
                ?: compareStops(a.estimation.stop, b.estimation.stop)
        } else if (aSecondsUntilArrival < 0 && bSecondsUntilArrival < 0) {
            compareStops(a.estimation.stop, b.estimation.stop)
        } else if (aSecondsUntilArrival >= 0) {
            -1
        } else {
            1
        }
    }

    private fun sortByArrival(list: List<EstimationUpdate>) = list.sortedWith { a, b ->
        compareByArrival(a, b)
    }

    private fun rebuildIndex(stops: List<EstimationUpdate>) {
        // The map is cleared so that stops missing from the new list drop out instead of keeping
        // stale positions.
        secondsByStopKey.clear()
        // If two updates share a key, the later index overwrites the earlier one.
        stops.forEachIndexed { i, s -> secondsByStopKey[stopKey(s.estimation.stop)] = i }
    }

    fun updateStops(stops: List<EstimationUpdate>) = sortByArrival(stops).apply { rebuildIndex(this) }

    // Returns null for a stop that was not in the last list passed to updateStops.
    fun indexOf(stop: Stop) = secondsByStopKey[stopKey(stop)]

    fun hasStops() = secondsByStopKey.isNotEmpty()
}

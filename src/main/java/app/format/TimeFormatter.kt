/*
 * Turns timestamps and second counts into display strings built from string resources: a relative
 * day label or date, a remaining-time label, a spelled-out duration and a colon timer. The
 * duration methods split seconds into hours, minutes and seconds the same way.
 */
package app.format

import android.content.Context
import android.text.format.DateUtils
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import podcast.R.string as Strings
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {
    // 一天内、两天内显示相对文字，更早的显示日期
    fun formatRelativeDate(context: Context, updatedAt: String?): String {
        // Null, empty or unparseable input yields an empty string.
        if (updatedAt.isNullOrEmpty()) return ""
        return try {
            val date = parseDate(updatedAt) ?: return ""
            // Buckets by elapsed milliseconds, not calendar days: 30 hours ago shows yesterday,
            // and a future time gives a negative diff and shows today.
            val diff = System.currentTimeMillis() - date.time
            return when {
                diff < DateUtils.DAY_IN_MILLIS -> context.getString(Strings.today)
                diff < DateUtils.DAY_IN_MILLIS * 2 -> context.getString(Strings.yesterday)
                else -> SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date)
            }
        } catch (e: ParseException) {
            ""
        }
    }
    private fun parseDate(input: String): Date? {
        return try {
            // A dot selects the pattern with fractional seconds; both accept an ISO offset such as
            // Z or +08:00. A new formatter per call avoids sharing a SimpleDateFormat, which is
            // not thread-safe.
            val formatter = if (input.contains(".")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH)
            } else {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH)
            }
            formatter.parse(input)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
    fun formatRecordTime(
        context: Context, record: EpisodePlayedRecord, durationSeconds: Long
    ): String {
        // Only a record equal to the NONE sentinel returns empty.
        if (record == EpisodePlayedRecord.NONE) return ""
        val builder = StringBuilder()
        // positionMs is in milliseconds and durationSeconds is in seconds. A position past the
        // duration is clamped to zero, which falls into the noTimeLeft case.
        val totalSeconds = (durationSeconds - record.positionMs / 1000).toInt().coerceAtLeast(0)
        // E.g. durationSeconds 3725 with positionMs 0 gives 1 hour, 2 minutes and 5 seconds; the
        // seconds are dropped because hours or minutes were already appended.
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds - hours * 3600 - minutes * 60
        // 剩余时间不超过 1 秒
        if (hours == 0 && minutes == 0 && seconds <= 1) {
            return context.getString(Strings.noTimeLeft)
        }
        if (hours > 0) builder.append(String.format(context.getString(Strings.hoursFormat), hours))
        if (minutes > 0) builder.append(String.format(context.getString(Strings.minutesFormat), minutes))
        // Seconds appear only when under a minute remains, e.g. 45 seconds left.
        if (builder.isEmpty() && seconds > 0) builder.append(String.format(context.getString(Strings.secondsFormat), seconds))
        return String.format(context.getString(Strings.remainingTimeFormat), builder.toString())
    }
    /**
     * Splits seconds like formatRecordTime but returns the bare pieces with no wrapper; 0 gives an
     * empty string and 125 gives only minutes.
     */
    fun formatDuration(context: Context, duration: Long): String {
        val hours: Int = (duration / 3600).toInt()
        val minutes: Int = (duration % 3600 / 60).toInt()
        val seconds: Int = (duration - hours * 3600 - minutes * 60).toInt()

        val returnedValue = StringBuilder()
        if (hours > 0) returnedValue.append(String.format(context.getString(Strings.hoursFormat), hours))
        if (minutes > 0) returnedValue.append(String.format(context.getString(Strings.minutesFormat), minutes))
        if (returnedValue.isEmpty() && seconds > 0) returnedValue.append(String.format(
            context.getString(Strings.secondsFormat), seconds
        ))

        return returnedValue.toString()
    }
    // 格式化倒计时（HH:mm:ss）
    fun formatTimer(context: Context, duration: Long): String {
        val hours: Int = (duration / 3600).toInt()
        val minutes: Int = (duration % 3600 / 60).toInt()
        val seconds: Int = (duration - hours * 3600 - minutes * 60).toInt()

        return StringBuilder().apply {
            if (hours > 0) {
                append(hours.toString().padStart(2, '0'))
                append(":")
            }

            append(minutes.toString().padStart(2, '0'))
            append(":")
            append(seconds.toString().padStart(2, '0'))
        }.toString()
    }
}

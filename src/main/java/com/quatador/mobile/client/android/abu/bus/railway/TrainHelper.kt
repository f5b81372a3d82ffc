/*
 * Manages cached train timetable files under filesDir/trains and formats and parses the day and
 * time strings used in their names and on screen. deleteStaleTrainFiles reads a yyyyMMdd prefix
 * from each file name to decide what to remove, and getTrainFile creates that directory before
 * naming a file for a date and station. parseDescription splits a timetable description into start
 * station, terminal station and line label, matching against labels from getLineLabels. Epoch zero
 * serves as the "no time" value: parseDate returns it on failure and formatTime shows the fallback
 * for it. Each call builds its own SimpleDateFormat, so no formatter is shared between calls.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import app.bus.api.BusUrls
import app.logging.AppLogger
import resources.R
import app.train.TrainTimetable
import app.train.TrainType
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("SimpleDateFormat")
object TrainHelper {
    /**
     * Equals the length of the "yyyyMMdd" pattern, so exactly the day part of a file name is
     * parsed.
     */
    private const val DATE_PREFIX_LENGTH = 8

    /**
     * Returns the singleton itself as a value.
     */
    val instance: TrainHelper get() = this

    /** 刪除過期的列車時刻表檔案 */
    @JvmStatic
    fun deleteStaleTrainFiles(context: Context, deleteAll: Boolean) {
        val trainDir = File(context.filesDir, "trains")
        if (!trainDir.exists()) return

        // 設定過期日期為兩天前
        val expiryDate = Date()
        // 24 * 60 * 60 * 1000 * 2 = 172,800,000 ms, which is two days and still fits in Int before
        // being subtracted from the Long time.
        expiryDate.time = expiryDate.time - 24 * 60 * 60 * 1000 * 2
        
        val dateFormat = createDayFormat()
        for (file in trainDir.listFiles()!!) {
            val fileName = file.name
            // Names of eight characters or fewer are skipped, so they are kept even when deleteAll
            // is true.
            if (fileName.length > DATE_PREFIX_LENGTH) {
                try {
                    // 從檔名開頭提取日期
                    val datePrefix = fileName.substring(0, DATE_PREFIX_LENGTH)
                    // The parsed date is midnight of the file's day, so a file goes once that
                    // midnight is more than 48 hours before now; a prefix that fails to parse is
                    // logged and the file is kept.
                    val fileDate = dateFormat.parse(datePrefix)
                    if (deleteAll || fileDate.compareTo(expiryDate) < 0) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    AppLogger.errorThrowable(TAG, e)
                }
            }
        }
        // The timetable list file sits directly in filesDir rather than in trains, so it is
        // handled separately and only on a full wipe.
        if (deleteAll) {
            val trainsListFile = File(context.filesDir, BusUrls.trainsXmlFileName)
            if (trainsListFile.exists()) {
                try {
                    trainsListFile.delete()
                } catch (e: Exception) {
                    AppLogger.errorThrowable(TAG, e)
                }
            }
        }
    }

    /** 取得日期格式 (yyyyMMdd) */
    private fun createDayFormat(): SimpleDateFormat {
        // One pattern serves both for parsing file-name prefixes and for formatting days, which
        // keeps the two in step.
        return SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    /** 解析列車方向文字，分離出起訖站與路線標籤 */
    private fun splitStations(stationString: String, typeText: String?): TimetableDescription {
        // "A - B" gives ("A", "B"); with no separator the whole string is the start station and
        // the terminal is empty, and parts after the second are dropped.
        val parts = stationString.split(" - ")
        return TimetableDescription(
            parts.getOrNull(0) ?: "",
            parts.getOrNull(1) ?: "",
            typeText
        )
    }

    /** 取得列車時刻表檔案 */
    fun getDataFile(context: Context): File {
        return File(context.filesDir, BusUrls.trainsXmlFileName)
    }

    /** 格式化日期 (從毫秒) */
    fun formatDayFromMillis(millis: Long): String {
        val dateFormat = createDayFormat()
        val date = Date(millis)
        return dateFormat.format(date)
    }

    /** 格式化日期 */
    fun formatDay(date: Date): String {
        val dateFormat = createDayFormat()
        return dateFormat.format(date)
    }

    /** 解析時刻表描述，分離起訖站 */
    fun TrainTimetable.parseDescription(labels: Set<String>): TimetableDescription {
        // Direction zero carries the label as a trailing " label" and the other direction as a
        // leading "label "; for "A - B L" with label L, the cut removes the label plus its space
        // and leaves "A - B".
        val result = if (isDirectionZero) {
            // setOf keeps insertion order, so if several labels match, the one listed first in
            // getLineLabels wins.
            val lineName = labels.firstOrNull { description.endsWith(" $it") }
            if (lineName != null) {
                val stationPart = description.substring(
                    0,
                    description.length - lineName.length - 1
                )
                splitStations(stationPart, lineName)
            } else null
        } else {
            val lineName = labels.firstOrNull { description.startsWith("$it ") }
            if (lineName != null) {
                val stationPart = description.substring(lineName.length + 1)
                splitStations(stationPart, lineName)
            } else null
        }
        // When no label matches, the whole description is split and the label is null.
        return result ?: splitStations(description, null)
    }

    /** 取得路線標籤 */
    fun getLineLabels(context: Context, isListSchedule: Boolean): Set<String> {
        // List schedules use the alternate label strings; both sets put the second label before
        // the first, which sets the match priority in parseDescription.
        return if (isListSchedule) {
            setOf(
                context.getString(R.string.line_label_second_alt),
                context.getString(R.string.line_label_first_alt)
            )
        } else {
            setOf(
                context.getString(R.string.line_label_second),
                context.getString(R.string.line_label_first)
            )
        }
    }

    /** 格式化時間 (從毫秒) */
    fun formatTime(millis: Long, fallback: String): String {
        val date = Date()
        date.time = millis
        return formatTime(date, fallback)
    }

    /** 格式化時間 */
    fun formatTime(date: Date, fallback: String): String {
        // Zero is the unset value produced by parseDate, so it shows the fallback instead of the
        // epoch time; other values use 24-hour HH:mm.
        return if (date.time == 0L) fallback else SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    }

    /** 建立時刻表檔名格式 */
    fun createFileNameFormat(): SimpleDateFormat {
        // Minute precision; its first eight characters follow the same yyyyMMdd layout as the day
        // format.
        return SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault())
    }

    /** 取得列車時刻表檔案 */
    fun getTrainFile(context: Context, date: String, stationId: String): File {
        val trainsDir = File(context.filesDir, "trains")
        if (!trainsDir.exists()) {
            trainsDir.mkdir()
        }
        return File(trainsDir, BusUrls.getTrainStationKey(date, stationId))
    }

    /** 取得列車類型顏色 */
    fun getTypeIntOrDefault(typeMap: Map<String, TrainType>, typeId: String, defaultValue: Int): Int {
        // Returns the type's color when the id is known and defaultValue otherwise.
        return if (typeMap.containsKey(typeId)) typeMap[typeId]!!.color else defaultValue
    }

    /** 取得列車類型名稱 */
    fun getTypeStringOrDefault(
        typeMap: Map<String, TrainType>,
        typeId: String,
        processor: (String) -> String,
        fallback: String
    ): String {
        // The processor runs only on a found name; the fallback is returned as given.
        return if (typeMap.containsKey(typeId)) {
            processor(typeMap[typeId]!!.name)
        } else fallback
    }

    /** 檢查檔案是否為最新 (1 小時內) */
    fun isFresh(file: File): Boolean {
        // Fresh means modified less than 3,600,000 ms (one hour) ago; a file that does not exist
        // is never fresh.
        return file.exists() && Date().time < file.lastModified() + 1000 * 60 * 60
    }

    /** 解析時間字串，失敗時回傳時間為 0 的日期 */
    fun parseDate(sdf: SimpleDateFormat, time: String): Date {
        var date = Date()
        // Starts at epoch zero so both a parse exception and a null result return the unset value
        // that formatTime recognises.
        date.time = 0L
        try {
            val parsed = sdf.parse(time)
            if (parsed != null) {
                date = parsed
            }
        } catch (e: ParseException) {
            AppLogger.errorThrowable(TAG, e)
        }
        return date
    }

    /**
     * lineLabel is null when no label matched the description.
     */
    data class TimetableDescription(
        val startingStation: String,
        val terminalStation: String,
        val lineLabel: String?
    )

    private const val TAG = "TrainHelper"
}

/*
 * Supplies rail station data, per-station timetables and train details, with all work run on the
 * injected IO dispatcher. Station and timetable data are cached in files located by TrainHelper,
 * and a file that TrainHelper.isFresh rejects is downloaded again. A failed download is only
 * logged, so any file already present is still parsed. Files are read as deflate streams by XML
 * handlers, and a file that yields no stations or timetables is deleted. Each public method
 * reports errors as a Result rather than throwing.
 */
package app.railway

import android.content.Context
import app.bus.api.BusTrackerApi
import app.bus.api.BusUrls
import app.data.xml.StationTableHandler
import app.data.xml.TimetableHandler
import app.logging.AppLogger
import app.network.retrofit.GeoClientHolder
import app.settings.AppEnvironment
import app.train.TrainInfo
import app.train.TrainTimetable
import app.util3.deleteIfExists
import app.util3.downloadAndReplace
import app.util3.parseDeflateStream
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import context.ApplicationContextRegistry
import app.coroutines.AppDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import transit.raw.toTrainRegion
import java.io.File

class RailwayRepository(
    val applicationContext: Context = ApplicationContextRegistry.applicationContext,
    private val ioDispatcher: CoroutineDispatcher = AppDispatchers.io(),
    private val service: BusTrackerApi = GeoClientHolder.client,
) {
    suspend fun getRailwayData(type: RailType): Result<RailwayData> = withContext(ioDispatcher) {
        val tempDataFile = TrainHelper.getDataFile(applicationContext)
        if (!TrainHelper.isFresh(tempDataFile)) {
            try {
                BusUrls.trainsXmlUrl.downloadAndReplace(tempDataFile, applicationContext.cacheDir)
            } catch (e: Exception) {
                AppLogger.debugWithCause("RailwayRepository", "error", e)
            }
        }
        // A missing or unparsable file also comes back as an empty RailwayData, so the
        // empty-station check below covers those cases too.
        val localData = tempDataFile.parseRailwayFile(type)
        if (localData.stationList.isEmpty()) {
            // clear
            tempDataFile.deleteIfExists()
            Result.failure(IllegalStateException("Invalid station file"))
        } else {
            Result.success(localData)
        }
    }

    suspend fun getStationTimeTable(date: String, stationId: String): Result<List<TrainTimetable>> =
        withContext(ioDispatcher) {
            val tempTrainFile = TrainHelper.getTrainFile(applicationContext, date, stationId)
            val ok = TrainHelper.isFresh(tempTrainFile)
            if (!ok) { // redownload
                var temp: File? = null
                try {
                    // The download goes into a separate temp file in the cache directory, and the
                    // cached timetable is replaced only after downloadAndReplace returns without
                    // throwing. On an exception the temp file is removed and the old file is kept.
                    temp = File.createTempFile("timetable", "tmp", applicationContext.cacheDir)
                    BusUrls.getTrainStationUrl(date, stationId).downloadAndReplace(temp, applicationContext.cacheDir)
                    if (tempTrainFile.exists()) {
                        tempTrainFile.delete()
                    }
                    temp.renameTo(tempTrainFile)
                } catch (ex: Exception) {
                    temp?.delete()
                    AppLogger.debugWithCause("RailwayRepository", "error", ex)
                }
            }
            if (tempTrainFile.exists()) {
                // Parse exceptions become a failed Result instead of escaping the coroutine.
                val result: Result<List<TrainTimetable>> = try {
                    val handler = TimetableHandler()
                    handler.parseDeflateStream(tempTrainFile.inputStream())
                    Result.success(handler.timetables)
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // getOrDefault yields an empty list for a failure, so both a failed parse and an
                // empty timetable delete the cached file, while the result itself is still
                // returned.
                if (result.getOrDefault(emptyList()).isEmpty()) {
                    tempTrainFile.deleteIfExists()
                }
                result
            } else {
                Result.failure(IllegalStateException("no timetable file"))
            }
        }

    suspend fun getTrainInfo(trainId: String, providerId: String): Result<TrainInfo> = withContext(ioDispatcher) {
        // Any exception from the service call is returned as a failed Result.
        try { service.getTrainInfo(trainId, providerId)!! } catch (exception: Exception) { Result.failure(exception) }
    }

    /**
     * HIGHSPEED keeps only the regions and stations whose names contain highSpeedLabel, and
     * RAILWAY keeps only those whose names do not. The type map passes through unfiltered.
     */
    private fun File.parseRailwayFile(type: RailType): RailwayData {
        if (!exists()) return RailwayData()
        return try {
            val handler = StationTableHandler()
            handler.parseDeflateStream(inputStream())
            val regions = handler.regions.filter {
                when (type) {
                    RailType.HIGHSPEED -> it.name.contains(highSpeedLabel)
                    RailType.RAILWAY -> !it.name.contains(highSpeedLabel)
                }
            }.map { it.toTrainRegion() }
            val stations =
                handler.stations.filter {
                    when (type) {
                        RailType.HIGHSPEED -> it.name.contains(highSpeedLabel)
                        RailType.RAILWAY -> !it.name.contains(highSpeedLabel)
                    }
                }
            RailwayData(handler.types, regions, stations)
        } catch (e: Exception) {
            RailwayData()
        }
    }

    companion object {
        /**
         * The getter runs on every access, so the label matches the value of
         * AppEnvironment.isChinese() at the moment the file is parsed.
         */
        private val highSpeedLabel: String
            get() = if (AppEnvironment.isChinese()) "高鐵" else "HSR"
    }
}

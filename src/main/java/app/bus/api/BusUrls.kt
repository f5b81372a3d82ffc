/*
 * Builds the bus-tracker, train, metro, nearby and bus endpoint URLs, plus a few bare file names
 * and keys, by filling a UrlGenerator and calling buildUrl. Every property is a getter, so
 * AppConfig base URLs, AppEnvironment.region and the app language are read again on each access.
 * Similar endpoints can differ only in the withLang and extension flags, which decide whether a
 * _en/_zh suffix and a dot-extension are added.
 */
package app.bus.api

import app.settings.AppEnvironment
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.transit.bus.metro.MetroLine

object BusUrls {
    /**
     * Both keys come straight from a CacheReader entry for the current region, with nothing added
     * around them.
     */
    @JvmStatic
    val dataKey: String
        get() = CacheReader.DataKeyFile.read(AppEnvironment.region)

    val defaultDataKey: String
        get() = CacheReader.DefaultDataKeyFile.read(AppEnvironment.region)

    /**
     * Language is off here, so the URL is the base path plus the TextDataFile value and .txt;
     * dataMd5Url below keeps the default language suffix.
     */
    val dataTextUrl: String
        get() = UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/data/",
            selection = CacheReader.TextDataFile,
            extension = "txt",
            withLang = false
        ).buildUrl()

    val dataMd5Url: String
        get() = UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/data/", selection = CacheReader.Md5DataFile, extension = "md5"
        ).buildUrl()

    val trainsXmlUrl: String
        get() = UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/trains/",
            selection = CacheReader.TrainsXmlFile,
            extension = "xml"
        ).buildUrl()

    /**
     * No base URL, so these give bare file names, such as the TrainsXmlFile value plus _en.xml
     * when the app is not Chinese.
     */
    val trainsXmlFileName: String
        get() = UrlGenerator(
            selection = CacheReader.TrainsXmlFile, extension = "xml"
        ).buildUrl()

    val stopsXmlFileName: String
        get() = UrlGenerator(
            selection = CacheReader.StopsXmlFile, extension = "xml", withLang = false
        ).buildUrl()

    /**
     * The language sits inside the path, so withLang is off and no extension is set, leaving no
     * trailing dot; e.g. id 7 at 1.5, 2.5 ends in /7/en/1.5/2.5 when the app is not Chinese.
     */
    @JvmStatic
    fun getNearbyUrl(id: Long, lat: Double, lon: Double): String =
        UrlGenerator(
            baseUrl = AppConfig.nearbyBaseUrl + "api/v4/nearby/" + id + "/" + (if (AppEnvironment.isChinese()) "zh" else "en") + "/" + lat + "/" + lon,
            withLang = false
        ).buildUrl()

    @JvmStatic
    fun getRouteUrl(routeId: Int): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/routes/" + routeId, extension = "dat"
        ).buildUrl()
    }
    fun routeInfoUrl(routeKey: Int): String = UrlGenerator(baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/routeinfo/" + routeKey, extension = "html").buildUrl()

    /**
     * The first argument is baseUrl, so the result is just date_stationId plus the language suffix
     * and .xml, with no host.
     */
    fun getTrainStationKey(date: String, stationId: String): String {
        return UrlGenerator(date + "_" + stationId, extension = "xml").buildUrl()
    }

    fun getTrainStationUrl(date: String, stationId: String): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/trains/" + date + "/" + stationId, extension = "xml"
        ).buildUrl()
    }

    @JvmStatic
    fun getBusUrl(busId: String): String {
        return UrlGenerator(baseUrl = AppConfig.busBaseUrl + "api/bus/" + busId, withLang = false).buildUrl()
    }

    /**
     * An explicit locale overrides the app language; with null, the default withLang of true falls
     * back to the app language.
     */
    fun getGzipUrl(baseUrl: String, locale: SettingsHelper.AppLocale? = null): String {
        return UrlGenerator(
            baseUrl = baseUrl, selection = CacheReader.Md5DataFile, extension = "gz", targetLocale = locale
        ).buildUrl()
    }

    fun getTextUrl(baseUrl: String, locale: SettingsHelper.AppLocale?): String {
        return UrlGenerator(
            baseUrl = baseUrl, selection = CacheReader.Md5DataFile, extension = "txt", targetLocale = locale
        ).buildUrl()
    }

    fun getMetroMapUrl(metro: MetroLine, sid: String): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/metros/" + metro.code + "_" + sid, extension = "html"
        ).buildUrl()
    }

    /**
     * The name is the metro code, an underscore, then the MetroZipFile value and .zip, with no
     * language suffix.
     */
    fun getMetroZipUrl(metro: MetroLine): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/metros/" + metro.code + "_",
            selection = CacheReader.MetroZipFile,
            extension = "zip",
            withLang = false
        ).buildUrl()
    }

    fun getStationInfoUrl(stationId: Int): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/info/" + stationId, extension = "html", withLang = false
        ).buildUrl()
    }

    fun getStationInfoUrl(metro: MetroLine, stationId: String): String {
        return UrlGenerator(
            baseUrl = AppConfig.bustrackerBaseUrl + "bustracker/metros/" + metro.code + "/" + stationId, extension = "html", withLang = false
        ).buildUrl()
    }
}

package com.quatador.mobile.client.android.transit.bus.metro

import app.bus.api.AppConfig
import app.settings.Region2
import com.google.android.gms.maps.model.LatLng

/**
 * The metro and light-rail lines the app shows. code names the line's files on the server; lines
 * that show a map get a plain map image instead of the station map.
 */
enum class MetroLine(
    val id: String,
    val code: String,
    private val centerLat: Double,
    private val centerLng: Double,
    private val showsMap: Boolean,
) {
    TAIPEI("tpe", "tpe", 25.0478, 121.5170, false),
    TAOYUAN_AIRPORT("tymetro", "tymetro", 25.0137, 121.2150, true),
    DANHAI_LRT("ntmetro", "ntmetro", 25.1676, 121.4456, true),
    ANKENG_LRT("ankeng", "ankeng", 24.9603, 121.5050, true),
    TAICHUNG("tcc", "tcc", 24.1370, 120.6860, false),
    KAOHSIUNG("khh", "khh", 22.6395, 120.3027, false),
    KAOHSIUNG_LRT("klrt", "klrt", 22.6166, 120.2925, true);

    fun code(): String = code

    fun center(): LatLng = LatLng(centerLat, centerLng)

    fun showsMap(): Boolean = showsMap

    fun mapImageUrl(): String? =
        if (showsMap) AppConfig.bustrackerBaseUrl + "bustracker/metros/" + code + "_map.png" else null

    companion object {
        @JvmStatic
        fun allLines(): List<MetroLine> = entries

        /**
         * Lines of the region's app, nearest region first; the all-Taiwan app lists every line.
         */
        @JvmStatic
        fun byRegion(region: Region2): List<MetroLine> = when (region) {
            Region2.Taipei -> listOf(TAIPEI, TAOYUAN_AIRPORT, DANHAI_LRT, ANKENG_LRT)
            Region2.Taichung -> listOf(TAICHUNG)
            Region2.Taiwan -> entries
        }

        @JvmStatic
        fun forRegion(region: Region2): MetroLine = byRegion(region).first()
    }
}

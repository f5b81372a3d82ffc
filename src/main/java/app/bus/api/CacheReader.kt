package app.bus.api

import app.settings.Region2
import java.util.Locale

/**
 * Names the per-region data files the app fetches and caches, e.g. TextDataFile for Taipei is
 * "taipei_data".
 */
enum class CacheReader(private val fileName: String) {
    DataKeyFile("datakey"),
    DefaultDataKeyFile("datakey_default"),
    TextDataFile("data"),
    Md5DataFile("md5"),
    TrainsXmlFile("trains"),
    StopsXmlFile("stops"),
    MetroZipFile("metro");

    fun read(region: Region2): String = region.name.lowercase(Locale.US) + "_" + fileName
}

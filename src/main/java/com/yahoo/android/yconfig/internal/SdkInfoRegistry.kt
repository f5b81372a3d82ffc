package com.yahoo.android.yconfig.internal

import android.content.Context
import android.content.SharedPreferences
import com.yahoo.android.yconfig.R
import app.util2.Utils
import app.logging.AppLogger
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Helper class to register and retrieve SDK Information
 */
class SdkInfoRegistry(val context: Context) {
    /**
     * In-memory registrations. Access to this map is synchronized on the map itself.
     */
    private val registeredSdks: MutableMap<String, String> = LinkedHashMap<String, String>()
    private val sdkInfo: SdkInfo by lazy { createSdkInfo() }
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(KEY_REGISTER_SDK_INFO, Context.MODE_PRIVATE)
    }

    /**
     * Default SDK of the YConfig SDK
     *
     * @return SDK Info for this SDK
     */
    private fun createSdkInfo(): SdkInfo {
        val name: String = context.getString(R.string.YCONFIG_SDK_NAME)
        val version = "6.17.1"
        // A blank name is only logged; the SdkInfo is still returned.
        if (Utils.isNullOrBlankOrNullText(name) || Utils.isNullOrBlankOrNullText(version)) {
            AppLogger.debug(TAG, "YConfig Name and/or version could not be read.")
        }
        return SdkInfo(name, version)
    }

    /**
     * Retrieves all registered SDK information
     *
     * @return List of SDK Information
     */
    fun getAllSdkInfo(): List<SdkInfo> {
        val cache: MutableMap<String, String> = LinkedHashMap<String, String>()
        @Suppress("UNCHECKED_CAST")
        val registeredSdks = preferences.all as Map<String, String>
        val info: SdkInfo = sdkInfo
        // This SDK is inserted first, and LinkedHashMap keeps the first insertion position.
        // Persisted entries and then in-memory entries overwrite the values for matching keys, but
        // this SDK always stays first in the returned list.
        cache[info.packageName] = info.version
        cache.putAll(registeredSdks)
        // Copied under the same lock registerSdk uses, so a concurrent registration cannot change
        // the map during iteration.
        synchronized(this.registeredSdks) { cache.putAll(this.registeredSdks) }
        val sdk: MutableList<SdkInfo> = ArrayList<SdkInfo>()
        for ((key, value) in cache) {
            sdk.add(SdkInfo(key, value))
        }
        return sdk
    }

    /**
     * Registers an SDK with information
     *
     * @param sdkName Name of the SDK
     * @param version Version of the SDK
     */
    fun registerSdk(sdkName: String, version: String) {
        synchronized(registeredSdks) {
            if (Utils.isNullOrBlankOrNullText(sdkName) || Utils.isNullOrBlankOrNullText(version)) {
                AppLogger.debug(TAG, "SDK_NAME and/or SDK_VERSION is/are empty.")
            } else {
                registeredSdks.put(sdkName, version)
            }
        }
        preferences.edit().putString(sdkName, version).apply()
    }

    companion object {
        private const val KEY_REGISTER_SDK_INFO = "YCONFIG_REGISTER_SDK_INFO"
        private const val TAG = "YCONFIG"
    }
}

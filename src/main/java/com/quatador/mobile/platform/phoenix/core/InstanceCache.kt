/*
 * Keeps one ServerConfig per account guid, created on first request; a null guid maps to the same
 * entry as an empty guid.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context

import java.util.HashMap

/**
 *
 * Cache for multiple account security instance
 *
 */
object InstanceCache {
    @JvmField
    var cache: HashMap<String, ServerConfig>? = HashMap()

    fun getOrCreate(context: Context, guid: String?): ServerConfig {
        return cache?.getOrPut(guid ?: "") { ServerConfig(context) }!!
    }
}

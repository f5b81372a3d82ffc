/*
 * Holds two string maps, replacing either null map with an empty one.
 */
package com.quatador.mobile.platform.phoenix.core

class MapPair(private val rawPrimary: Map<String, String>?,
              private val rawSecondary: Map<String, String>?) {
    val primary = rawPrimary ?: mapOf()
    val secondary = rawSecondary ?: mapOf()
}

/*
 * Exposes a volatile process-wide flag; initialized means state equals 1.
 */
package com.quatador.mobile.platform.phoenix.core

internal object InitState {
    @Volatile private var state: Int = 0

    @JvmStatic
    val isInitialized
        get() = state == 1
}

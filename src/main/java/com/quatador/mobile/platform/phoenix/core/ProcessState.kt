/*
 * Holds one process-wide integer state, starting at 0 and shared by all callers.
 */
package com.quatador.mobile.platform.phoenix.core

object ProcessState {
    @JvmStatic
    var stateValue: Int = 0
}

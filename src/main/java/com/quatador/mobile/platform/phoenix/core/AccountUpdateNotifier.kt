/*
 * Keeps a process-wide list of listeners and hands each account change to every registered
 * listener, with adding and notifying both synchronized on the object.
 */
package com.quatador.mobile.platform.phoenix.core

object AccountUpdateNotifier {
    private val listeners = mutableListOf<ResultListener>()

    @Synchronized
    fun addListener(listener: ResultListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun notifyAccountUpdated(currentAccountUpdatedUserInfo: CurrentAccountUpdatedUserInfo) {
        for (listener in listeners) {
            listener.onResult(currentAccountUpdatedUserInfo)
        }
    }
}

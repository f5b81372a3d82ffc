/*
 * Looks up the active network's capabilities, or null when there is no active network.
 */
package app.bus.api

import android.net.ConnectivityManager

fun ConnectivityManager.getActiveCapabilities() = findActiveCapabilities(this)
private fun findActiveCapabilities(connectivityManager: ConnectivityManager) =
    connectivityManager.activeNetwork?.run(connectivityManager::getNetworkCapabilities)

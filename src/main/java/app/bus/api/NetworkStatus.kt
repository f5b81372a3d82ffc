/*
 * Answers connectivity questions from the active network's capabilities. The factory builds a new
 * implementation on each create() call, and each implementation fetches the application context
 * once.
 */
package app.bus.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import context.ApplicationContextRegistry

interface NetworkStatus {
    fun isNetworkAvailable(): Boolean
    fun isWifiConnected(): Boolean

    companion object FACTORY {
        fun create(): NetworkStatus = NetworkStatusImpl()

        private class NetworkStatusImpl : NetworkStatus {
            private val context = ApplicationContextRegistry.getApplicationContext()

            // When the ConnectivityManager service is missing, this returns true. When there is no
            // active network or no capabilities, it returns false. Otherwise it returns true only
            // for a Wi-Fi, cellular or Ethernet transport, and any other transport gives false.
            override fun isNetworkAvailable(): Boolean {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (connectivityManager != null) {
                    val capabilities = connectivityManager.getActiveCapabilities()
                        ?: return false
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                }
                return true
            }

            // Unlike isNetworkAvailable, this returns false both when the service is missing and
            // when there is no active network.
            override fun isWifiConnected(): Boolean {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (connectivityManager != null) {
                    return connectivityManager.getActiveCapabilities()
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ?: return false
                }
                return false
            }
        }
    }
}

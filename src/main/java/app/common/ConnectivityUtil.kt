/*
 * Tracks device connectivity in a process-wide LiveData of NetworkState. init gets the
 * ConnectivityManager, registers a callback that keeps one shared NetworkSnapshot current, adds
 * the active network to that snapshot, and can attach a logger to every published state. The
 * snapshot keeps known networks newest first and answers all queries from the first network's
 * capabilities. The callback changes the snapshot under its monitor and posts the same instance
 * after each change. If registration throws SecurityException, a fixed state reporting connected
 * Wi-Fi is published instead, and isConnectedNow reads whichever state was published last.
 */
package app.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.MutableLiveData
import app.logging.AppLogger

object ConnectivityUtil {
    /**
     * Holds either the shared snapshot or the fallback state; it stays null until init publishes,
     * and isConnectedNow treats null as offline.
     */
    private val networkLiveData = MutableLiveData<NetworkState>()
    /**
     * Assigned only in init; registerCallback, publishInitialState and onAvailable all read it, so
     * none of them may run before init.
     */
    private lateinit var cm: ConnectivityManager
    private var initialized = false

    interface NetworkState {
        fun hasWifi(): Boolean
        fun hasCellular(): Boolean
        fun isConnected(): Boolean
    }

    @JvmStatic
    fun init(context: Context, logChanges: Boolean) {
        // Only the first call has any effect; later calls, even with a different logChanges,
        // register no second callback and no second observer.
        if (!initialized) {
            initialized = true

            cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            registerCallback()
            if (logChanges) {
                // observeForever has no lifecycle owner, so the logger stays attached for the life
                // of the process. This call and the setValue calls further down must run on the
                // main thread, so init has to be called there.
                networkLiveData.observeForever(NetworkChangeLogger::logState)
            }
        }
    }

    private fun registerCallback() {
        try {
            val networkSnapshot = NetworkSnapshot()
            // The callback is registered before the active network is read, so a change between
            // the two steps still reaches the snapshot through the callback.
            cm.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                ConnectivityNetworkCallback(networkSnapshot)
            )
            publishInitialState(networkSnapshot)
        } catch (securityException: SecurityException) {
            // The exception is logged and not rethrown, so init still completes and a state is
            // still published.
            AppLogger.errorWithCause(
                "ConnectivityUtil",
                "caught https://issuetracker.google.com/issues/175055271",
                securityException
            )
            // If the callback cannot be registered, assume we are online.
            networkLiveData.value = FallbackNetworkState()
        }
    }

    /**
     * Publishes the snapshot right after registering the callback, including the currently
     * active network if there is one.
     */
    private fun publishInitialState(networkSnapshot: NetworkSnapshot) {
        // activeNetwork is null when nothing is connected; the snapshot is then published as it
        // is, and every query answers false until the callback adds a network.
        val active = cm.activeNetwork
        if (active != null) {
            synchronized(networkSnapshot) {
                /** Don't forget to add this active network to our list of known states. */
                if (!networkSnapshot.networks.contains(active)) {
                    // It goes in front so that the queries use it; the contains check skips it if
                    // the callback has already inserted it, so the list holds no duplicates.
                    networkSnapshot.networks.add(0, active)
                    networkSnapshot.capabilitiesByNetwork[active] =
                        cm.getNetworkCapabilities(active)
                }
            }
        }

        // setValue delivers the state synchronously to the observers on the calling thread.
        networkLiveData.value = networkSnapshot
    }

    @JvmStatic
    val isConnectedNow: Boolean
        get() {
            val networkState = networkLiveData.value
            return networkState != null && networkState.isConnected()
        }

    /**
     * This mutable state is shared between the callback thread and readers, and only the first
     * network decides all three answers. Example: Wi-Fi A becomes available, then cellular B,
     * giving [B, A], so hasCellular is true; after onLost(B) the list is [A] and hasWifi is true
     * again.
     */
    class NetworkSnapshot : NetworkState {
        val networks: MutableList<Network> = ArrayList()
        val capabilitiesByNetwork: MutableMap<Network, NetworkCapabilities?> = LinkedHashMap()

        @Synchronized
        override fun hasWifi(): Boolean {
            val network = networks.firstOrNull() ?: return false
            // A null entry, as written by onLost or by a failed capabilities lookup, makes the
            // answer false.
            val networkCapabilities = capabilitiesByNetwork[network] ?: return false
            return hasWifi(networkCapabilities)
        }

        @Synchronized
        override fun hasCellular(): Boolean {
            val network = networks.firstOrNull() ?: return false
            val networkCapabilities = capabilitiesByNetwork[network] ?: return false
            return hasCellular(networkCapabilities)
        }

        @Synchronized
        override fun isConnected(): Boolean {
            val network = networks.firstOrNull() ?: return false
            val networkCapabilities = capabilitiesByNetwork[network] ?: return false
            return hasValidatedInternet(networkCapabilities)
        }
    }

    object NetworkChangeLogger {
        fun logState(networkState: NetworkState) {
            AppLogger.debug(
                "ConnectivityUtil", "onNetworkChanged:" +
                        " isConnected:" + networkState.isConnected() +
                        " / WiFi:" + networkState.hasWifi() +
                        " / Mobile:" + networkState.hasCellular()
            )
        }
    }

    /**
     * Keeps the snapshot up to date and posts it on every network change.
     */
    class ConnectivityNetworkCallback internal constructor(private val networkSnapshot: NetworkSnapshot) :
        ConnectivityManager.NetworkCallback() {
        /**
         * This runs on a ConnectivityManager callback thread rather than the main thread, so
         * changes are published with postValue.
         */
        override fun onAvailable(network: Network) {
            AppLogger.debug("ConnectivityUtil", "onAvailable $network")
            val networkCapabilities = cm.getNetworkCapabilities(network)
            synchronized(networkSnapshot) {
                // Removing and then inserting moves a network that is announced again to the front
                // instead of adding it twice.
                networkSnapshot.networks.remove(network)
                networkSnapshot.networks.add(0, network)
                networkSnapshot.capabilitiesByNetwork[network] = networkCapabilities
            }
            // Should have received capabilities at this point.
            if (networkCapabilities != null) {
                // When the capabilities lookup returns null, the snapshot is still updated but
                // nothing is posted, so observers see the change only with the next post.
                networkLiveData.postValue(networkSnapshot)
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            AppLogger.debug("ConnectivityUtil", "onCapabilitiesChanged $network")
            synchronized(networkSnapshot) {
                // An unknown network joins the front only once it has validated internet;
                // otherwise only its capabilities are stored and the queries ignore it. A network
                // already in the list keeps its position.
                if (!networkSnapshot.networks.contains(network) && hasValidatedInternet(networkCapabilities)) {
                    networkSnapshot.networks.add(0, network)
                }
                networkSnapshot.capabilitiesByNetwork[network] = networkCapabilities
            }
            // This posts even when the changed network is not first in the list; observers receive
            // the same instance every time.
            networkLiveData.postValue(networkSnapshot)
        }

        override fun onLost(network: Network) {
            AppLogger.debug("ConnectivityUtil", "onLost $network")
            synchronized(networkSnapshot) {
                networkSnapshot.networks.remove(network)
                // The key stays in the map with a null value; queries never look it up, because
                // the network is no longer in the list.
                networkSnapshot.capabilitiesByNetwork[network] = null
            }

            networkLiveData.postValue(networkSnapshot)
        }
    }

    /**
     * A network counts as connected when it has both the "internet" and the "validated" capability.
     */
    private fun hasValidatedInternet(networkCapabilities: NetworkCapabilities): Boolean {
        // Both capabilities are required, so a network that offers internet but has not passed the
        // system's validation, such as one behind a captive portal, counts as not connected.
        return (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    private fun hasWifi(networkCapabilities: NetworkCapabilities): Boolean {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun hasCellular(networkCapabilities: NetworkCapabilities): Boolean {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Published only when registration failed; it always reports connected Wi-Fi and no cellular.
     */
    private class FallbackNetworkState : NetworkState {
        override fun hasWifi(): Boolean {
            return true
        }

        override fun hasCellular(): Boolean {
            return false
        }

        override fun isConnected(): Boolean {
            return true
        }
    }
}

package no.quarivik.ebok

import android.net.ConnectivityManager
import android.net.Network

/**
 * Forwards network availability changes to the [ListenService], if one is set.
 */
class NetworkCallbackListener(var listenService: ListenService?) : ConnectivityManager.NetworkCallback() {

    /**
     * The listener can be replaced or cleared at any time, and events are dropped while it is
     * null.
     */
    override fun onAvailable(network: Network) {
        listenService?.let { it.networkAvailable() }
    }

    override fun onLost(network: Network) {
        listenService?.let { it.networkLost() }
    }

}

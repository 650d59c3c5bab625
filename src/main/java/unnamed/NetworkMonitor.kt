/*
 * Mirrors one network, reported through a connectivity callback, into the VPN service's underlying
 * networks and clears them when that network is lost.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper

/** Follows the best non-VPN network and hands it to the service as the tunnel's underlying network. */
class NetworkMonitor(private val service: VpnService) {
    val connectivityManager: ConnectivityManager = service.getSystemService(ConnectivityManager::class.java)!!
    val handler = Handler(Looper.getMainLooper())

    @Volatile
    var network: Network? = null

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) {
            network = n
            service.setUnderlyingNetworks(arrayOf(n))
        }

        override fun onLost(n: Network) {
            // Losing any other network, such as one an earlier onAvailable replaced, keeps the
            // current choice.
            if (network != n) return
            network = null
            service.setUnderlyingNetworks(null)
        }
    }
}

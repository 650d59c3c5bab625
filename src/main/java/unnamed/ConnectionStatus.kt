package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** State of the tunnel as the service publishes it. */
sealed interface ConnState

object Connecting : ConnState

/** [flag] is always false where the service sets it; what it stood for is not known. */
data class Connected(val startedAt: Long, val node: Node, val flag: Boolean) : ConnState

data class ConnectError(val reason: String) : ConnState

object Disconnected : ConnState

/** Rates in bytes per second and totals in bytes since the tunnel came up. */
data class TrafficStats(
    val uplinkRate: Long = 0,
    val downlinkRate: Long = 0,
    val totalUploadBytes: Long = 0,
    val totalDownloadBytes: Long = 0,
)

object ConnectionStatus {
    val mutableState = MutableStateFlow<ConnState>(Disconnected)
    val state: StateFlow<ConnState> = mutableState.asStateFlow()
    val traffic = MutableStateFlow(TrafficStats())
}

object VpnState {
    /** True from the start of a connect until teardown, so a second start is not sent. */
    @JvmStatic
    fun isRunning(): Boolean = ConnectionStatus.state.value.let { it is Connected || it is Connecting }
}

/** What the running tunnel was built from; a reload compares the new settings with it. */
data class Session(val node: Node, val settings: AccelSettings, val config: String, val startedAt: Long)

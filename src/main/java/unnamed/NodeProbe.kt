/*
 * Times a node off the main thread by wrapping its outbound JSON in a config with one outbound and
 * passing it to the bridge.
 */
package unnamed

import accel.bridge.Bridge
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object NodeProbe {
    /** Latency in ms through the node's outbound, or -1 when it is unreachable. */
    suspend fun measureLatency(context: Context, node: Node): Long = withContext(Dispatchers.IO) {
        // An exception while building the config or probing gives -1, and coerceAtLeast folds any
        // lower result into -1 too.
        runCatching {
            val config = JSONObject().put("outbounds", JSONArray().put(JSONObject(node.outbound)))
            Bridge.measureDelay(config.toString(), "https://www.gstatic.com/generate_204", 5_000)
        }.getOrDefault(-1L).coerceAtLeast(-1L)
    }
}

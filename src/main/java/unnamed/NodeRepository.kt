/*
 * Keeps the node list in memory, loads it once from a JSON file in the app's files directory or
 * replaces it from the server, and tracks per-node latency results. The node-list flow and its
 * readers go through one nullable cache that is filled from disk on first read. Probing latencies
 * merges results into a shared map while a refreshing flag is raised. Fetching rewrites the file
 * and the cache, then drops latencies for ids that are no longer listed. Choosing the fastest node
 * only uses latencies that have already been probed.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

data class Node(
    val id: String,
    val name: String,
    val region: String,
    val ipv6: Boolean,
    val outbound: String
)

object NodeRepository {
    /**
     * Null means nothing has been loaded yet, which is not the same as a loaded but empty list.
     */
    private val nodesCache = MutableStateFlow<List<Node>?>(null)

    /**
     * Latency results keyed by node id; a negative value counts as a failed probe.
     */
    private val latencyState = MutableStateFlow<Map<String, Long>>(emptyMap())
    val latencyFlow: StateFlow<Map<String, Long>> = latencyState.asStateFlow()

    private val refreshingState = MutableStateFlow(false)
    val refreshingFlow: StateFlow<Boolean> = refreshingState.asStateFlow()

    /**
     * The excluded id is removed first. Nodes with no entry or a negative one are skipped, so with
     * {a: 120, b: -1, c: 80} this returns c. If no node has a usable latency, it falls back to the
     * first remaining node, or null when none remain.
     */
    fun selectFastestNode(context: Context, excludeNodeId: String?): Node? {
        val nodes = getNodes(context).filterNot { it.id == excludeNodeId }
        val latencies = latencyState.value

        return nodes.filter { (latencies[it.id] ?: -1L) >= 0 }
            .minByOrNull { latencies[it.id] ?: Long.MAX_VALUE }
            ?: nodes.firstOrNull()
    }

    fun findNodeById(context: Context, nodeId: String): Node? {
        return getNodes(context).firstOrNull { it.id == nodeId }
    }

    fun nodesStateFlow(context: Context): StateFlow<List<Node>?> {
        // A missing or unreadable file, or one whose nodes do not parse, leaves the cache null, so
        // disk is tried again on the next call.
        if (nodesCache.value == null) {
            val cachedJson = runCatching {
                File(context.filesDir, "api").apply { mkdirs() }
                    .let { JSONObject(File(it, "nodes.json").readText()) }
            }.getOrNull()

            // A single entry that lacks a required field makes parsing throw, which discards every
            // node in the file.
            val cachedNodes = runCatching { cachedJson?.getJSONArray("nodes")?.let { parseNodes(it) } }.getOrNull()
            if (cachedNodes != null) {
                // compareAndSet keeps a list already stored by a concurrent fetch from being
                // replaced by this older disk copy.
                nodesCache.compareAndSet(null, cachedNodes)
            }
        }
        return nodesCache.asStateFlow()
    }

    fun getNodes(context: Context): List<Node> {
        return nodesStateFlow(context).value.orEmpty()
    }

    /**
     * id, name and outbound are required and throw when missing, while region and ipv6 are
     * optional; outbound is kept as JSON text.
     */
    fun parseNodes(array: JSONArray): List<Node> {
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)

                add(
                    Node(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        region = obj.optString("region"),
                        ipv6 = obj.optBoolean("ipv6", false),
                        outbound = obj.getJSONObject("outbound").toString()
                    )
                )
            }
        }
    }
    /**
     * Each result is merged as soon as it arrives, so observers see partial maps. update handles
     * writes from parallel coroutines, and the finally block clears the flag even on failure or
     * cancellation.
     */
    suspend fun probeLatencies(context: Context): Map<String, Long> {
        refreshingState.value = true
        try {
            // At most four nodes are probed at the same time.
            val semaphore = Semaphore(4)
            coroutineScope {
                getNodes(context).map { node ->
                    async {
                        semaphore.withPermit {
                            val latency = NodeProbe.measureLatency(context, node)
                            latencyState.update { it + (node.id to latency) }
                        }
                    }
                }.awaitAll()
            }
        } finally {
            refreshingState.value = false
        }
        return latencyFlow.value
    }

    suspend fun fetchAndCacheNodes(context: Context): List<Node> {
        val nodesJson = AuthRepository.getJson(context, "/v1/nodes")

        val dir = File(context.filesDir, "api").apply { mkdirs() }
        // Writing to a temporary file and renaming it means readers never see a half-written
        // nodes.json.
        val tmp = File(dir, "nodes.json.tmp")
        tmp.writeText(nodesJson.toString())
        val nodesFile = File(dir, "nodes.json")
        if (!tmp.renameTo(nodesFile)) {
            tmp.delete() // best effort; keep old cache if present
        }

        val nodes = parseNodes(nodesJson.getJSONArray("nodes"))

        nodesCache.value = nodes

        val validIds = nodes.map { it.id }.toSet()
        // Retrying the compare-and-set keeps a latency written by a concurrent probe between the
        // read and the write. For example, ids {a, b} turn {a: 50, c: 90} into {a: 50}.
        while (true) {
            val current = latencyState.value
            val filtered = current.filterKeys { it in validIds }
            if (latencyState.compareAndSet(current, filtered)) break
        }

        return nodes
    }

}

/*
 * Runs NodeRepository against StandInServer's node list. Fetching writes api/nodes.json under
 * filesDir and fills the in-memory nodesCache; latency probes feed selectFastestNode; and
 * ApiService.fetchConfig falls back to a cached client config when the server is stopped. The
 * first test reaches nodesCache by reflection and empties it, so getNodes must read the file again
 * as it would after a restart.
 */
package unnamed

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class NodeRepositoryTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @Test
    fun fetchesProbesAndPicksTheFastestNode() = runBlocking {
        val nodes = NodeRepository.fetchAndCacheNodes(ctx)
        // The server's order is kept, and us-down is listed even though the probe below shows it
        // cannot be reached.
        assertEquals(listOf("hk-1", "jp-1", "us-down"), nodes.map { it.id })
        assertTrue(File(ctx.filesDir, "api/nodes.json").isFile)
        val latencies = NodeRepository.probeLatencies(ctx)
        // -1 marks a node that did not answer; the reachable ones get values of zero or more.
        assertEquals(-1L, latencies["us-down"])
        assertTrue(latencies["hk-1"]!! >= 0 && latencies["jp-1"]!! >= 0)
        // null excludes no node, and the unreachable us-down must not be picked.
        val fastest = NodeRepository.selectFastestNode(ctx, null)!!
        assertNotEquals("us-down", fastest.id)
        // Excluding it leaves the other reachable node.
        assertEquals(setOf("hk-1", "jp-1") - fastest.id, setOf(NodeRepository.selectFastestNode(ctx, fastest.id)!!.id))
        // At the next start, a saved answer without a node list leaves no cached nodes.
        File(ctx.filesDir, "api/nodes.json").writeText("{\"error\":\"bad_request\"}")
        @Suppress("UNCHECKED_CAST")
        val cache = NodeRepository::class.java.getDeclaredField("nodesCache").apply { isAccessible = true }
            .get(NodeRepository) as MutableStateFlow<List<Node>?>
        // Emptying the cache makes getNodes read the file written above.
        cache.value = null
        // A saved answer without a node list gives an empty list rather than an error, and the
        // next fetch replaces it with the server's list again.
        assertEquals(emptyList<Node>(), NodeRepository.getNodes(ctx))
        assertEquals(nodes, NodeRepository.fetchAndCacheNodes(ctx))
    }

    @Test
    fun clientConfigFallsBackToTheCache() = runBlocking {
        NodeRepository.fetchAndCacheNodes(ctx)
        val jp = NodeRepository.findNodeById(ctx, "jp-1")!!
        val hk = NodeRepository.findNodeById(ctx, "hk-1")!!
        val fresh = JSONObject(ApiService.fetchConfig(ctx, jp, AccelMode.SMART, true))
        // The first outbound of a fresh config is the node's own outbound, compared as JSON text.
        assertEquals(jp.outbound, fresh.getJSONArray("outbounds").getJSONObject(0).toString())
        // Server unreachable: the cached config, with the given node's outbound and DNS following its IPv6 support.
        StandInServer.stop()
        try {
            val cached = JSONObject(ApiService.fetchConfig(ctx, hk, AccelMode.SMART, true))
            assertEquals(hk.outbound, cached.getJSONArray("outbounds").getJSONObject(0).toString())
            // UseIPv4 here means the cached config's DNS follows the given node, which the test
            // expects to lack IPv6.
            assertEquals("UseIPv4", cached.getJSONObject("dns").getString("queryStrategy"))
        } finally {
            // Restarted in finally so later tests find the server running even when an assertion
            // fails.
            StandInServer.start()
        }
    }
}

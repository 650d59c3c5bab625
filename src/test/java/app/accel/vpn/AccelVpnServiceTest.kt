/*
 * Robolectric tests that run AccelVpnService end to end against StandInServer. The system side is
 * a SystemHost with a FIFO as the TUN device, and two shadows cover address parsing and socket
 * protection. The work happens on the service's coroutines and on real threads, so tests send
 * intents through send and then poll with await, connected or settle rather than idling a looper.
 * tearDown destroys the service and waits for VpnState and Bridge to stop, so each test begins
 * with no tunnel running.
 */
package app.accel.vpn

import accel.bridge.Bridge
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.server.StandInServer
import unnamed.AccelMode
import unnamed.AccelSettings
import unnamed.ApiException
import unnamed.ApiTestSupport
import unnamed.AppPolicy
import unnamed.ConnectError
import unnamed.Connected
import unnamed.ConnectionStatus
import unnamed.Disconnected
import unnamed.ExcludedRoutes
import unnamed.PerAppMode
import unnamed.TrafficStats
import unnamed.VpnState
import unnamed.parseCidr

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowNetworkUtilsInternal::class])
class AccelVpnServiceTest {
    private lateinit var ctx: Context
    private lateinit var host: SystemHost
    /**
     * Built by the first send and then reused, so every intent in a test reaches the same service;
     * null means there is nothing to destroy.
     */
    private var controller: ServiceController<AccelVpnService>? = null

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
        ConnectionStatus.mutableState.value = Disconnected
        host = SystemHost.install()
    }

    @After
    fun tearDown() {
        controller?.destroy()
        await { !VpnState.isRunning() && !Bridge.isRunning() }
        StandInServer.requireSubscription = false
    }

    private fun send(action: String): AccelVpnService {
        val intent = Intent(ctx, AccelVpnService::class.java).setAction(action)
        val service = (controller ?: Robolectric.buildService(AccelVpnService::class.java).create().also { controller = it }).get()
        // Called directly so the exact intent and start id are delivered.
        service.onStartCommand(intent, 0, 1)
        return service
    }

    private fun await(condition: () -> Boolean) {
        // Polls every 20 ms for up to 15 s; a timeout fails with the current connection state in
        // its message.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out in state ${ConnectionStatus.state.value}" }
            Thread.sleep(20)
        }
    }

    private fun connected(id: String? = null): Connected {
        // With a null id any connected node passes; otherwise the wait lasts until that node is
        // connected. A state that is not Connected compares as false.
        await { (ConnectionStatus.state.value as? Connected)?.node?.id?.let { id == null || it == id } == true }
        return ConnectionStatus.state.value as Connected
    }

    /** Waits until the service's coroutines have all ended. */
    private fun settle(service: AccelVpnService) {
        // Reads the private scope field by reflection and waits until its Job has no children,
        // that is, until no coroutine is still running; the scope must hold a Job.
        val scope = AccelVpnService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
        await { scope.coroutineContext[Job]!!.children.none() }
    }

    /**
     * Writes settings in SMART mode through AppPolicy, blocking until the update completes.
     */
    private fun settings(nodeId: String, mode: PerAppMode = PerAppMode.OFF, apps: Set<String> = emptySet()) =
        runBlocking { AppPolicy.updateSettings(ctx) { AccelSettings(AccelMode.SMART, nodeId, mode, apps) } }

    @Test
    fun startBringsTheTunnelUp() {
        settings("auto", PerAppMode.ONLY_SELECTED, setOf("com.example.browser"))
        val service = send("app.accel.vpn.START")
        assertNotEquals("us-down", connected().node.id)
        val config = host.config!!
        // Every TUN address must lie inside some route.
        for (a in config.addresses) assertTrue(config.routes.any { it.destination.contains(a.address) })
        // No route may cover the address of any excluded IPv4 or IPv6 range.
        for (e in (ExcludedRoutes.ipv4 + ExcludedRoutes.ipv6).map(::parseCidr)) {
            assertTrue(config.routes.none { it.destination.contains(e.address) })
        }
        // In ONLY_SELECTED mode the allowed list is the chosen apps followed by the app's own
        // package.
        assertEquals(listOf("com.example.browser", ctx.packageName), config.allowedApplications)
        assertTrue(Bridge.isRunning())
        assertTrue(File(ctx.filesDir, "xray/geoip.dat").exists() && File(ctx.filesDir, "xray/geosite.dat").exists())
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // The network callback hands the underlying network to the tunnel.
        val network = ShadowNetwork.newInstance(7)
        // The service registers exactly one network callback; a network with id 7 becoming
        // available must become the sole underlying network.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single().onAvailable(network)
        assertArrayEquals(arrayOf(network), host.underlying)
    }

    @Test
    fun apiErrorEndsInConnectErrorAndStops() {
        // The server now demands a subscription; the resulting 403 must end as a ConnectError
        // carrying that error's user message, with the service stopped and Bridge down.
        StandInServer.requireSubscription = true
        val service = send("app.accel.vpn.START")
        await { shadowOf(service).isStoppedBySelf }
        assertEquals(ConnectError(ApiException("subscription_required", 403).userMessage), ConnectionStatus.state.value)
        assertFalse(Bridge.isRunning())
    }

    @Test
    fun refusedTunnelEndsInConnectError() {
        // The host refuses to establish and returns no descriptor; the error reason must name
        // establish().
        host.refuse = true
        val service = send("app.accel.vpn.START")
        await { shadowOf(service).isStoppedBySelf }
        assertTrue((ConnectionStatus.state.value as ConnectError).reason.startsWith("establish()"))
    }

    @Test
    fun missingChosenNodeFallsBackToTheFastest() {
        // A node id the node list lacks must still lead to a connection to another node.
        settings("gone")
        send("app.accel.vpn.START")
        assertNotEquals("us-down", connected().node.id)
    }

    @Test
    fun notificationActionDisconnects() {
        val service = send("app.accel.vpn.START")
        connected()
        // Bytes written into the FIFO reach the service as outgoing packets and are counted as
        // upload.
        FileOutputStream(host.tun).use { it.write(ByteArray(100)) }
        await { ConnectionStatus.traffic.value.totalUploadBytes > 0 }
        // The foreground notification has a single action; its saved intent is delivered as start
        // id 2.
        val stop = shadowOf(service).lastForegroundNotification.actions.single().actionIntent
        service.onStartCommand(shadowOf(stop).savedIntent, 0, 2)
        await { shadowOf(service).isStoppedBySelf }
        assertEquals(Disconnected, ConnectionStatus.state.value)
        // Disconnecting also clears the traffic counters.
        assertEquals(TrafficStats(), ConnectionStatus.traffic.value)
        assertFalse(Bridge.isRunning())
        // Exactly two tile listening-state requests reach the host over the connect and the
        // disconnect.
        assertEquals(2, host.tileRequests)
    }

    @Test
    fun reloadRestartsTheCoreOrRebuildsTheTunnel() {
        settings("hk-1")
        send("app.accel.vpn.START")
        val first = connected("hk-1")
        // Same app mode, list and IPv6, another config: only the core restarts.
        settings("us-down")
        send("app.accel.vpn.RELOAD")
        // The same startedAt and still one established TUN mean only the core restarted, and the
        // connection time carried over.
        assertEquals(first.startedAt, connected("us-down").startedAt)
        assertEquals(1, host.established)
        // Another app list needs a new TUN.
        settings("us-down", PerAppMode.BYPASS_SELECTED, setOf("com.example.game"))
        send("app.accel.vpn.RELOAD")
        // The bypass list needs a second TUN; its disallowed list holds only the chosen app,
        // without the app's own package.
        await { host.established == 2 }
        assertEquals(listOf("com.example.game"), host.config!!.disallowedApplications)
        assertEquals(first.startedAt, connected("us-down").startedAt)
    }

    @Test
    fun stopWhileConnectingOrReloadingStaysStopped() {
        settings("hk-1")
        send("app.accel.vpn.START")
        // STOP arrives before the first connection finishes; once every coroutine has ended, the
        // state is Disconnected and no TUN was ever established.
        val service = send("app.accel.vpn.STOP")
        settle(service)
        assertEquals(Disconnected, ConnectionStatus.state.value)
        assertEquals(0, host.established)
        // A reload to a node with IPv6 would build a new TUN after the config fetch.
        send("app.accel.vpn.START")
        connected("hk-1")
        settings("jp-1")
        send("app.accel.vpn.RELOAD")
        send("app.accel.vpn.STOP")
        settle(service)
        assertEquals(Disconnected, ConnectionStatus.state.value)
        // No second TUN is built after the stop, and the core is down.
        assertEquals(1, host.established)
        assertFalse(Bridge.isRunning())
    }

    @Test
    fun unreachableNodeIsLeftInAutoMode() {
        // Records the node that auto mode picked while the server was reachable.
        val first = send("app.accel.vpn.START").let { connected() }
        // A restarted server listens elsewhere, so every known node now measures unreachable.
        StandInServer.stop()
        StandInServer.start()
        // A repeated START while connected must move to a node other than the unreachable one.
        send("app.accel.vpn.START")
        await { (ConnectionStatus.state.value as? Connected)?.node?.id.let { it != null && it != first.node.id } }
    }

    @Test
    fun trafficIsPolledIntoStatusAndNotification() {
        send("app.accel.vpn.START")
        connected()
        FileOutputStream(host.tun).use { it.write(ByteArray(3000)) }
        // Writing 3000 bytes gives exactly 3000 upload bytes in the polled status.
        await { ConnectionStatus.traffic.value.totalUploadBytes == 3000L }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The notification with id 1 must show traffic text beginning with an up arrow.
        await { nm.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("↑ ") == true }
    }
}

/*
 * Runs the accelerated VPN as a foreground service: a start command builds the TUN interface,
 * starts the bridged core on its descriptor and follows the underlying network, while STOP and
 * RELOAD intents tear the link down or hot-apply new settings. Work on `scope` runs one coroutine
 * at a time, so `connect`, `reconnect` and `teardown` do not interleave, except for jobs launched
 * on `Dispatchers.IO`. Mutable state (`tunFd`, `current`, the jobs) is set by
 * `connect`/`reconnect` and cleared by `teardown`, which every failure path calls before
 * publishing `ConnectError` and stopping the service.
 */
package app.accel.vpn

import accel.bridge.Bridge
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.larkrelay.android.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import unnamed.AccelSettings
import unnamed.ApiException
import unnamed.ApiService
import unnamed.AppPolicy
import unnamed.ConnectError
import unnamed.Connected
import unnamed.Connecting
import unnamed.ConnectionStatus
import unnamed.CoreAssets
import unnamed.Disconnected
import unnamed.ExcludedRoutes
import unnamed.NetworkMonitor
import unnamed.Node
import unnamed.NodeRepository
import unnamed.PerAppMode
import unnamed.RemoteConfig
import unnamed.Session
import unnamed.TrafficStats
import unnamed.TrafficStatsPoller
import unnamed.excludeRoutes
import unnamed.parseCidr

class AccelVpnService : VpnService() {

    /**
     * Owned TUN descriptor; non-null means a connection is up, which makes `connect` a no-op, and
     * `startCore` fails without it.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Active session holding the node, settings and config in use, compared against fresh settings
     * by `reconnect`.
     */
    private var current: Session? = null

    // 监督作用域：子协程之间互不牵连，一个异常不会拖垮其它。
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Handles kept so that `teardown` can cancel every background task it launched, including a
     * connect still in progress.
     */
    private var connectJob: Job? = null
    private var nodeJob: Job? = null
    private var trafficJob: Job? = null
    private var reloadJob: Job? = null
    /**
     * Underlying network recorded when the core starts.
     */
    private var network: Network? = null

    /**
     * Created lazily on first use, by `connect` or `teardown`.
     */
    private val net by lazy { NetworkMonitor(this) }

    /**
     * Any action other than STOP and RELOAD, including a null intent from a sticky restart, goes
     * on to foreground start and `connect`.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "app.accel.vpn.STOP" -> {
                // Stopping runs on `scope` so it queues behind any connect or reload already
                // running rather than racing it.
                scope.launch {
                    teardown()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return START_STICKY
            }
            "app.accel.vpn.RELOAD" -> {
                // Only the job handle is stored; if no session exists `reconnect` returns
                // immediately.
                reloadJob = scope.launch { reconnect() }
                return START_STICKY
            }
        }
        // The system-exempted foreground type is passed only on API 34 and later; earlier versions
        // get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        } else {
            0
        }
        // Foreground is entered synchronously before the connect coroutine is launched.
        ServiceCompat.startForeground(this, 1, buildNotification("连接中…"), type)
        connectJob = scope.launch { connect() }
        // Latency probing runs on the IO pool outside the single-lane scope, so it does not block
        // connect; its results feed `nodeJob` later.
        scope.launch(Dispatchers.IO) { NodeRepository.probeLatencies(this@AccelVpnService) }
        return START_STICKY
    }

    override fun onDestroy() {
        // Teardown is queued first and the scope is cancelled only once it completes, so
        // cancellation does not abort the cleanup itself.
        scope.launch { teardown() }.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    override fun onRevoke() {
        scope.launch {
            teardown()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // 构建当前状态的前台通知并交回（纯构建，不触发 startForeground）。
    internal fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only when missing, so repeated notification builds reuse it.
        if (nm.getNotificationChannel("vpn") == null) {
            nm.createNotificationChannel(
                NotificationChannel("vpn", "加速状态", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // The disconnect action sends the STOP intent back into `onStartCommand`.
        val stopIntent = PendingIntent.getService(
            this, 0,
            Intent(this, AccelVpnService::class.java).setAction("app.accel.vpn.STOP"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        // The title shows the node name only while a session exists; otherwise it falls back to
        // the app label.
        val s = current
        return NotificationCompat.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(if (s != null) "已连接 · ${s.node.name}" else "LarkRelay")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(launch)
            .addAction(NotificationCompat.Action(R.drawable.ic_vpn, "断开", stopIntent))
            .build()
    }

    // 把 settings 的首选节点解析为 Node：非 "auto" 且未排除时直接用该节点；
    // 否则在尚无测速结果（或需排除某节点）时先测速，再取最佳节点。
    private suspend fun resolveNode(settings: AccelSettings, exclude: String?): Node {
        if (settings.nodeId != "auto" && exclude == null) {
            NodeRepository.findNodeById(this, settings.nodeId)?.let { return it }
        }
        val latencies = NodeRepository.latencyFlow.value
        // A node counts as measured when its latency is present and non-negative; for example with
        // {a: 40, b: -1} and exclude "a" nothing is measured, so probing runs.
        val measured = NodeRepository.getNodes(this).any {
            it.id != exclude && (latencies[it.id] ?: -1L) >= 0L
        }
        // With an excluded node, probing always runs again, even if old results exist, before the
        // fastest node is picked.
        if (!measured || exclude != null) {
            NodeRepository.probeLatencies(this)
        }
        return NodeRepository.selectFastestNode(this, exclude) ?: error("没有可用节点，请检查网络后重试")
    }

    // 首次连接：刷新节点 → 选节点 → 生成配置 → 建 TUN → 起核心
    // → 跟随底层网络 → 起节点监控与流量任务。
    private suspend fun connect() {
        // Repeated start commands while connected return here without rebuilding anything.
        if (tunFd != null) return
        ConnectionStatus.mutableState.value = Connecting
        try {
            // Settings are read once as a snapshot; later changes arrive only through RELOAD.
            val settings = AppPolicy.settingsFlow(this).first()
            // 把 socket 保护回调挂到 gomobile 侧。
            Bridge.setProtector { fd -> protect(fd) }
            // ApiException is caught first so it always reaches the outer handler and its
            // display message. Other IOExceptions fall back to the cached node list.
            try {
                NodeRepository.fetchAndCacheNodes(this)
            } catch (e: ApiException) {
                throw e
            } catch (e: IOException) {
                Log.w("AccelVpn", "node refresh failed, using cache: " + e.javaClass.simpleName)
            }
            // Node choice happens after the refresh so that a successful fetch is considered; on
            // IO failure the cached list is used.
            val node = resolveNode(settings, null)
            val config = ApiService.fetchConfig(this, node, settings.mode, true)
            // The TUN must be established before `startCore`, which reads `tunFd`.
            establish(node, settings)
            startCore(config)
            val now = System.currentTimeMillis()
            current = Session(node, settings, config, now)
            ConnectionStatus.mutableState.value = Connected(now, node, false)
            // 跟随底层网络变化。
            val monitor = net
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // API 31 and later use best-matching registration; older versions use `requestNetwork`
            // with the same non-VPN internet request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                monitor.connectivityManager.registerBestMatchingNetworkCallback(
                    request, monitor.callback, monitor.handler,
                )
            } else {
                monitor.connectivityManager.requestNetwork(request, monitor.callback, monitor.handler)
            }
            nodeJob = scope.launch {
                // 当前节点测得不可达时重新选节点。
                NodeRepository.latencyFlow.collect { latencies ->
                    val session = current ?: return@collect
                    // A missing latency counts as 0 and keeps the node; only a negative value,
                    // such as -1, triggers a failover excluding the current node.
                    if ((latencies[session.node.id] ?: 0L) < 0L) reconnect(exclude = session.node.id)
                }
            }
            // Traffic polling runs on the IO pool so it does not occupy the single lane used by
            // connect and reload.
            trafficJob = scope.launch(Dispatchers.IO) {
                // 把流量统计同步到前台通知。
                suspendCoroutineUninterceptedOrReturn<Any?> { TrafficStatsPoller(this@AccelVpnService, null).invoke(this, it) }
            }
        } catch (e: Throwable) {
            // A connect cancelled by teardown (a stop while connecting) leaves the state to it.
            coroutineContext.ensureActive()
            // Reached only when the job is still active, so this is a genuine failure, not a stop.
            Log.e("AccelVpn", "connect failed", e)
            // Teardown first sets Disconnected (unless an error is already shown), and the line
            // after replaces it with `ConnectError`.
            teardown()
            // An `ApiException` supplies a user-facing message; otherwise the exception message or
            // class name is shown.
            val reason = if (e is ApiException) e.userMessage else e.message ?: e.javaClass.simpleName
            ConnectionStatus.mutableState.value = ConnectError(reason)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Tile refresh failures are ignored so they cannot undo a successful connect.
        runCatching {
            TileService.requestListeningState(this, ComponentName(this, AccelTileService::class.java))
        }
    }

    // 用 VpnService.Builder 建 TUN：全局路由减去排除网段，节点支持 IPv6 时追加 v6 路由，
    // 并按应用模式设白名单/黑名单；被系统拒绝的包名记日志后跳过。
    private fun establish(node: Node, settings: AccelSettings) {
        val builder = Builder()
            .setSession("LarkRelay")
            .setMtu(1500)
            .addAddress("198.18.0.1", 30)
            .addDnsServer("198.18.0.2")
        // Routes cover all of IPv4 minus the excluded ranges, split into the CIDR blocks that
        // `excludeRoutes` returns.
        val route = excludeRoutes(
            parseCidr("0.0.0.0/0"),
            ExcludedRoutes.ipv4.map { parseCidr(it) },
        )
        for (r in route) builder.addRoute(r.address, r.prefixLength)
        // IPv6 address and routes are added only for nodes that support it; otherwise IPv6 traffic
        // is not routed into the tunnel.
        if (node.ipv6) {
            builder.addAddress("fdfe:dcba:9876::1", 126)
            val v6 = excludeRoutes(
                parseCidr("::/0"),
                ExcludedRoutes.ipv6.map { parseCidr(it) },
            )
            for (r in v6) builder.addRoute(r.address, r.prefixLength)
        }
        val focus = settings.perAppPackages
        when (settings.perAppMode) {
            PerAppMode.OFF -> Unit
            PerAppMode.ONLY_SELECTED -> {
                // The app's own package is added to the allow list so that its traffic still goes
                // through the tunnel in allow-list mode.
                for (pkg in focus + packageName) try { builder.addAllowedApplication(pkg) }
                catch (e: Throwable) { Log.w("AccelVpn", "skip $pkg: ${e.message}") }
            }
            PerAppMode.BYPASS_SELECTED -> {
                // The app's own package is removed from the block list so that it is never
                // excluded from the tunnel.
                for (pkg in focus - packageName) try { builder.addDisallowedApplication(pkg) }
                catch (e: Throwable) { Log.w("AccelVpn", "skip $pkg: ${e.message}") }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // A null result is turned into an error that `connect` or `reconnect` reports through
        // their catch.
        val fd = builder.establish() ?: error("establish() 返回 null：VPN 未授权或已被撤销")
        // The new descriptor is stored before the old one is closed, so `tunFd` always refers to
        // an open interface during a rebuild.
        val old = tunFd
        tunFd = fd
        runCatching { old?.close() }
    }

    // 按最新设置热更新：路由/应用/IPv6 未变时只在配置变化时重启核心，否则重建 TUN。
    private suspend fun reconnect(exclude: String? = null) {
        // With no session there is nothing to reload or fail over, so both RELOAD and failover
        // calls end here.
        val session = current ?: return
        val settings = AppPolicy.settingsFlow(this).first()
        try {
            // When the node stays on "auto", the current node is kept, refreshed by id, rather than
            // re-picking the best one on every reload.
            // An unreachable node (exclude) is left, whatever the mode.
            val node = if (settings.nodeId == "auto" && session.settings.nodeId == "auto" && exclude == null) {
                NodeRepository.findNodeById(this, session.node.id) ?: session.node
            } else {
                resolveNode(settings, exclude)
            }
            // The config is reused only when both node and mode are unchanged; otherwise a fresh
            // one is fetched.
            val config = if (node == session.node && settings.mode == session.settings.mode) {
                session.config
            } else {
                ApiService.fetchConfig(this, node, settings.mode, true)
            }
            // Example: a mode-only change keeps the TUN and restarts the core with the new config,
            // while a change to the app list or to IPv6 support stops the core, rebuilds the TUN
            // and starts again.
            val old = session.settings
            if (settings.perAppMode == old.perAppMode && settings.perAppPackages == old.perAppPackages &&
                node.ipv6 == session.node.ipv6
            ) {
                if (config != session.config) restartCore(config)
            } else {
                runCatching { Bridge.stop() }
                establish(node, settings)
                startCore(config)
            }
            // `startedAt` is carried over through `copy`, so the connected timer keeps running
            // across reloads.
            current = session.copy(node = node, settings = settings, config = config)
            ConnectionStatus.mutableState.value = Connected(session.startedAt, node, false)
        } catch (e: Throwable) {
            // Likewise a reload or failover cancelled by teardown.
            coroutineContext.ensureActive()
            Log.e("AccelVpn", "reload failed", e)
            teardown()
            val reason = if (e is ApiException) e.userMessage else e.message ?: e.javaClass.simpleName
            ConnectionStatus.mutableState.value = ConnectError(reason)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Stop failures are logged but do not prevent the new start.
     */
    private fun restartCore(config: String) {
        runCatching { Bridge.stop() }.exceptionOrNull()?.let { Log.w("AccelVpn", "core stop", it) }
        startCore(config)
    }

    // 把核心资源同步到 files/xray（来源标记未变的文件跳过）后在 TUN 上启动核心。
    private fun startCore(config: String) {
        // Fails with an error when no TUN exists; callers must call `establish` first.
        val tun = tunFd ?: error("tun 未建立")
        val fd = tun.fd
        RemoteConfig.loadCachedConfig(this)
        val dir = File(filesDir, "xray")
        dir.mkdirs()
        // The install update time tags bundled assets, so an app update invalidates their markers.
        val lastUpdateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        for (name in CoreAssets.names) {
            val remote = RemoteConfig.getCachedFile(this, name)
            // A remote file's source tag comes from its sibling `.version` file; bundled assets
            // use the update time.
            val source = if (remote != null) {
                "remote:" + File(remote.path + ".version").readText().trim()
            } else {
                "asset:$lastUpdateTime"
            }
            val target = File(dir, name)
            val marker = File(dir, "$name.src")
            // A file is skipped only when both it and its marker exist and the marker matches the
            // current source exactly.
            if (target.exists() && marker.exists() && marker.readText() == source) continue
            // Data is copied to a temp file and renamed into place, so a partial copy never
            // replaces the target.
            val tmp = File(dir, "$name.tmp")
            val input = if (remote != null) FileInputStream(remote) else assets.open(name)
            input.use { src -> FileOutputStream(tmp).use { out -> src.copyTo(out) } }
            check(tmp.renameTo(target)) { "写入 $target 失败" }
            // The marker is written after the rename; if this step does not happen, the next start
            // sees a mismatch and copies again.
            marker.writeText(source)
        }
        Bridge.setAssetDir(dir.absolutePath)
        Bridge.start(config, fd)
        network = net.network
    }

    // 停止监控任务、网络回调、核心与 TUN，并复位连接/流量状态。
    private fun teardown() {
        // Cancelling `connectJob` from inside its own catch is harmless because that catch has
        // already passed `ensureActive`.
        connectJob?.cancel()
        connectJob = null
        nodeJob?.cancel()
        nodeJob = null
        trafficJob?.cancel()
        trafficJob = null
        reloadJob?.cancel()
        reloadJob = null
        val monitor = net
        // Unregistering may throw when the callback was never registered, for example when connect
        // failed earlier; this is ignored.
        runCatching { monitor.connectivityManager.unregisterNetworkCallback(monitor.callback) }
        monitor.network = null
        runCatching { Bridge.stop() }.exceptionOrNull()?.let { Log.w("AccelVpn", "core stop", it) }
        Bridge.setProtector(null)
        // The descriptor is closed after the core is stopped, so the core is not left reading a
        // closed interface.
        runCatching { tunFd?.close() }
        tunFd = null
        current = null
        ConnectionStatus.traffic.value = TrafficStats()
        // An existing error state is kept so the user still sees why the connection ended.
        if (ConnectionStatus.state.value !is ConnectError) {
            ConnectionStatus.mutableState.value = Disconnected
        }
        runCatching {
            TileService.requestListeningState(this, ComponentName(this, AccelTileService::class.java))
        }
    }
}

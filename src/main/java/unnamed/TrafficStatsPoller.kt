/*
 * Samples the bridge's cumulative uplink and downlink byte counters once per second, turns each
 * difference into a per-second rate, adds it to the running totals in ConnectionStatus.traffic,
 * and on every second sample posts notification 1 with both rates. The coroutine is a hand-written
 * state machine: invoke clones the instance through create, invokeSuspend runs the first
 * one-second delay, and each later resume restores the last sample from the fields and re-enters
 * the polling loop. The loop ends with Unit once the scope is no longer active.
 */
package unnamed

import accel.bridge.Bridge
import android.app.NotificationManager
import app.accel.vpn.AccelVpnService
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Polls the bridge traffic counters every second, publishes rates and totals,
 * and refreshes the service notification every second tick.
 */
class TrafficStatsPoller(
    @JvmField val service: AccelVpnService,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Last sample's counters, timestamp and sample count; they are written before every delay so
     * that a resumed call can continue from them.
     */
    @JvmField var lastUplink = 0L
    @JvmField var lastDownlink = 0L
    @JvmField var lastTime = 0L
    @JvmField var ticks = 0
    @JvmField var started = false
    /**
     * Scope set by create; its isActive flag is checked before each delay.
     */
    @JvmField var scope: Any? = null

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val scopeValue = scope as CoroutineScope
        return (create(completion as Continuation<Any?>, scopeValue) as TrafficStatsPoller)
            .invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val poller = TrafficStatsPoller(service, completion)
        poller.scope = value
        return poller
    }

    override fun invokeSuspend(result: Any?): Any? {
        val currentScope = scope as CoroutineScope?
        var ticks: Int
        var lastTime: Long
        var lastDownlink: Long
        var lastUplink: Long
        val suspended = COROUTINE_SUSPENDED
        // Set true before the first delay, so every resume takes this branch and skips the initial
        // setup.
        if (started) {
            ticks = this.ticks
            lastTime = this.lastTime
            lastDownlink = this.lastDownlink
            lastUplink = this.lastUplink
            CoroutineHelpers.throwOnFailure(result)
        } else {
            CoroutineHelpers.throwOnFailure(result)
            lastTime = System.nanoTime()
            lastDownlink = 0L
            ticks = 0
            lastUplink = 0L
            if (!currentScope!!.isActive) {
                return Unit
            }
            this.scope = currentScope
            this.lastUplink = lastUplink
            this.lastDownlink = lastDownlink
            this.lastTime = lastTime
            this.ticks = ticks
            started = true
            // The first poll happens only after one second has passed.
            if (CoroutineHelpers.delay(1000L, this) === suspended) {
                return suspended
            }
        }
        var delayed: Any?
        do {
            val stats = JSONObject(Bridge.queryStats())
            val uplink = stats.optLong("uplink")
            val downlink = stats.optLong("downlink")
            val now = System.nanoTime()
            // Elapsed time in seconds comes from nanoTime, so a 1.5 s gap gives 1.5 rather than
            // assuming exactly one second.
            val seconds = (now - lastTime) / 1E09
            // A counter lower than the last one means it was reset.
            val uplinkDelta = if (uplink >= lastUplink) uplink - lastUplink else uplink
            // Example: with a last uplink of 1000, a new value of 3000 gives a delta of 2000,
            // while a new value of 500 gives a delta of 500. optLong reads a missing key as 0,
            // which adds 0.
            val downlinkDelta = if (downlink >= lastDownlink) downlink - lastDownlink else downlink
            val previous = ConnectionStatus.traffic.value
            // Rates are the deltas divided by the real gap; for example, 2000 bytes over 1.0 s
            // gives 2000.
            val uplinkRate = (uplinkDelta / seconds).toLong()
            val downlinkRate = (downlinkDelta / seconds).toLong()
            val snapshot = TrafficStats(
                uplinkRate,
                downlinkRate,
                previous.totalUploadBytes + uplinkDelta,
                previous.totalDownloadBytes + downlinkDelta
            )
            ConnectionStatus.traffic.value = snapshot
            // ticks counts samples, so the notification fires at ticks 2, 4, 6 and so on, once
            // every two seconds.
            ticks++
            if (ticks % 2 == 0) {
                val text = "\u2191 " + Formats.formatBytes(uplinkRate) + "  \u2193 " + Formats.formatBytes(downlinkRate)
                service.getSystemService(NotificationManager::class.java)!!
                    .notify(1, service.buildNotification(text))
            }
            lastUplink = uplink
            lastDownlink = downlink
            lastTime = now
            if (!currentScope!!.isActive) {
                return Unit
            }
            this.scope = currentScope
            this.lastUplink = lastUplink
            this.lastDownlink = lastDownlink
            this.lastTime = lastTime
            this.ticks = ticks
            started = true
            // If delay finishes without suspending, the loop samples again at once; otherwise the
            // resume re-enters through the started branch.
            delayed = CoroutineHelpers.delay(1000L, this)
        } while (delayed !== suspended)
        return suspended
    }
}

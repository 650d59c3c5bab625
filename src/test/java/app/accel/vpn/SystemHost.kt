// Test code: stand-in system services for tests (VPN manager, status bar and tile host answering
// through binders, a FIFO as the TUN device, and shadows for what the JVM lacks).
package app.accel.vpn

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.IPackageManager
import android.net.IVpnManager
import android.net.Network
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.service.quicksettings.IQSService
import com.android.internal.net.VpnConfig
import com.android.internal.statusbar.IStatusBarService
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/**
 * The system's side of the VPN service and the tile, reached through the binders Android uses:
 * the VPN manager (a FIFO stands in for the TUN device), the status bar and the tile host.
 */
class SystemHost(val tun: File) {
    @Volatile var config: VpnConfig? = null
    @Volatile var established = 0
    @Volatile var refuse = false
    @Volatile var underlying: Array<Network>? = null
    @Volatile var tileRequests = 0

    fun establishVpn(c: VpnConfig): ParcelFileDescriptor? {
        if (refuse) return null
        config = c
        established++
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    fun setUnderlyingNetworksForVpn(n: Array<Network>?): Boolean {
        underlying = n
        return true
    }

    fun requestTileServiceListeningState(c: ComponentName, user: Int) {
        if (c.className == AccelTileService::class.java.name) tileRequests++
    }

    /** The tile host opens what the tile asks for. */
    fun startActivity(token: IBinder, intent: PendingIntent) = intent.send()

    /** The intent the system binds the tile with, carrying this host as its tile service host. */
    fun tileBinding(ctx: Context): Intent {
        val qs = Binder()
        qs.attachInterface(ReflectionHelpers.createDelegatingProxy(IQSService::class.java, this), IQSService::class.java.name)
        return Intent(ctx, AccelTileService::class.java).putExtra("service", qs).putExtra("token", Binder())
    }

    companion object {
        @JvmStatic
        fun install(): SystemHost {
            val tun = File(Files.createTempDirectory("tun").toFile(), "tun0")
            check(ProcessBuilder("mkfifo", tun.path).start().waitFor() == 0)
            val host = SystemHost(tun)
            ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java,
                ReflectionHelpers.createDelegatingProxy(IVpnManager::class.java, host))
            ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService::class.java,
                ReflectionHelpers.createDelegatingProxy(IStatusBarService::class.java, host))
            ShadowServiceManager.addBinderService("package", IPackageManager::class.java,
                ReflectionHelpers.createDelegatingProxy(IPackageManager::class.java, host))
            return host
        }
    }
}

/** The builder's string overloads call libcore's InetAddress.parseNumericAddress, which the JVM lacks. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))
}

/** Sockets the core protects leave the VPN, as on a device (Robolectric's native stub says no). */
@Implements(className = "com.android.internal.net.NetworkUtilsInternal")
class ShadowNetworkUtilsInternal {
    companion object {
        @JvmStatic
        @Implementation
        fun protectFromVpn(fd: Int): Boolean = true
    }
}

/*
 * Quick Settings tile that toggles the tunnel. A click sends STOP when VpnState reports running;
 * otherwise it starts AccelVpnService in the foreground. It falls back to opening the app with the
 * CONNECT extra when consent is missing or the foreground start is refused. onStartListening and
 * onStopListening bracket a main-thread coroutine scope for the tile's listening period.
 */
package app.accel.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import unnamed.ServiceCoroutineLambda;
import unnamed.VpnState;

/** 快速设置磁贴: 一点建立/断开隧道. 状态订阅见 onStartListening. */
public final class AccelTileService extends TileService {
    /**
     * Both fields are set in onStartListening; onStopListening cancels both but resets only scope
     * to null, so job keeps its cancelled reference.
     */
    public CoroutineScope scope;
    public Job job;

    @Override public final void onClick() {
        if (VpnState.isRunning()) {
            startService(new Intent(this, AccelVpnService.class).setAction("app.accel.vpn.STOP"));
        } else if (VpnService.prepare(this) != null) {
            /* 未授权: 跳应用走授权弹框. */
            launchAppWithConnect();
        } else {
            try {
                startForegroundService(new Intent(this, AccelVpnService.class).setAction("app.accel.vpn.START"));
            } catch (IllegalStateException cause) {
                /* 后台启 FGS 被拒: 回退跳应用. */
                Log.w("AccelTile", "start from tile not allowed, opening app", cause);
                launchAppWithConnect();
            }
        }
    }

    public final void launchAppWithConnect() {
        // No launch intent for this package means the click does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            Intent connect = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("app.accel.CONNECT", true);
            /* API 34+ 用 PendingIntent 重载. */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Request code 1 with FLAG_UPDATE_CURRENT makes a matching earlier PendingIntent
                // take this intent's extras; FLAG_IMMUTABLE is required for PendingIntents from
                // API 31.
                startActivityAndCollapse(PendingIntent.getActivity(
                        this, 1, connect, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                //noinspection deprecation
                startActivityAndCollapse(connect);
            }
        }
    }

    @Override public final void onStartListening() {
        // Each start builds a new SupervisorJob scope on the main dispatcher, so a failing child
        // does not cancel the scope.
        CompletableJob parentJob = SupervisorKt.SupervisorJob(null);
        scope = CoroutineScopeKt.CoroutineScope(parentJob.plus(Dispatchers.getMain()));
        job = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServiceCoroutineLambda(this, null, (byte) 0));
    }

    @Override public final void onStopListening() {
        if (job != null) job.cancel(null);
        if (scope != null) CoroutineScopeKt.cancel(scope, null);
        scope = null;
    }
}

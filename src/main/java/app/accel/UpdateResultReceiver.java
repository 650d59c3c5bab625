/*
 * Turns a PackageInstaller result broadcast into a new value of AccelUpdater._installState. A
 * confirmation step stores the system intent and opens it. Success sets InstalledState, and
 * failures map to user-facing UpdateError messages.
 */
package app.accel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import androidx.core.content.IntentCompat;
import kotlinx.coroutines.flow.MutableStateFlow;
import unnamed.AccelUpdater;
import unnamed.AwaitingConfirm;
import unnamed.InstalledState;
import unnamed.UpdateError;

/** 接收安装结果: 需用户确认时打开系统安装界面, 其余转提示. */
public final class UpdateResultReceiver extends BroadcastReceiver {
    /**
     * PENDING_USER_ACTION opens the system installer, SUCCESS is reported directly, and every
     * other status becomes an UpdateError message.
     */
    @Override public final void onReceive(Context context, Intent intent) {
        MutableStateFlow state = AccelUpdater._installState;
        // A missing status counts as STATUS_FAILURE (1), which reaches the default message, e.g.
        // 安装失败（1）.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Object extra;
            // From API 34 the typed getter is used; before that the untyped result is kept only if
            // it is an Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                extra = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class);
            } else {
                extra = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (!(extra instanceof Intent)) {
                    extra = null;
                }
            }
            Intent confirm = (Intent) extra;
            if (confirm != null) {
                // The confirm intent is kept in AccelUpdater.installIntent; only a copy gets
                // FLAG_ACTIVITY_NEW_TASK, needed because a receiver's context is not an activity,
                // so the stored intent stays unflagged.
                AccelUpdater.installIntent = confirm;
                state.setValue(AwaitingConfirm.INSTANCE);
                context.startActivity(new Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                state.setValue(new UpdateError("无法打开系统安装界面，请用浏览器下载"));
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            state.setValue(InstalledState.INSTANCE);
        } else {
            // The raw status and installer message go to the log before being reduced to a short
            // message.
            Log.w("AccelUpdate", "install status " + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            String msg;
            switch (status) {
                case PackageInstaller.STATUS_FAILURE_ABORTED -> msg = "安装已取消";
                // Incompatible and conflict failures share one signature message.
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT ->
                        msg = "安装包与当前版本签名不一致，请卸载后到 accel-download.example 下载官方版本";
                case PackageInstaller.STATUS_FAILURE_BLOCKED -> msg = "安装被系统拦截，请用浏览器下载后手动安装";
                case PackageInstaller.STATUS_FAILURE_STORAGE -> msg = "手机存储空间不足，清理后重试";
                default -> msg = "安装失败（" + status + "），请用浏览器下载";
            }
            state.setValue(new UpdateError(msg));
        }
    }
}

/*
 * Hosts the Compose UI and turns a connect request from an intent into a VPN start. onCreate
 * records the version code, requests notification permission on API 33+ and attaches the content.
 * Both onCreate and onNewIntent then read and clear the CONNECT extra. When the tunnel is not
 * running, they either launch the system consent screen or start AccelVpnService in the
 * foreground.
 */
package app.accel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.accel.vpn.AccelVpnService;

import com.larkrelay.android.R;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

import unnamed.ComposableBlock;
import unnamed.ComposeHostView;
import unnamed.ContentDefaults;
import unnamed.ContentLambda;
import unnamed.NotificationPermissionCallback;
import unnamed.PreferencesLoader;
import unnamed.VpnConsentCallback;
import unnamed.VpnState;

/**
 * 薄容器: 挂上 Compose 内容, 处理从磁贴带入的「连接」意图.
 */
public final class MainActivity extends ComponentActivity {
    public final Lazy<SharedPreferences> preferences = LazyKt.lazy(new PreferencesLoader(this));

    /**
     * Launchers are registered as field initializers so registration happens before the activity
     * starts, as the Activity Result API requires; the VPN consent result goes to
     * VpnConsentCallback.
     */
    public final ActivityResultLauncher vpnPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new VpnConsentCallback(this));

    public final ActivityResultLauncher notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new NotificationPermissionCallback());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("update", MODE_PRIVATE);
        int lastVersionCode = prefs.getInt("last_version_code", 0);
        // Examples: stored 0 (first run) writes 18 without a toast; stored 12 shows the toast then
        // writes 18; stored 18 skips everything; a stored value above 18 is overwritten with 18
        // silently.
        if (lastVersionCode != 18) {
            // 从旧版本升级上来时提示一次
            if (1 <= lastVersionCode && lastVersionCode < 18) {
                Toast.makeText(this, "已更新到 0.5.5", Toast.LENGTH_LONG).show();
            }
            prefs.edit().putInt("last_version_code", 18).apply();
        }

        // Runtime notification permission only exists from API 33 (TIRAMISU), so on older systems
        // the list stays empty and no request is launched.
        ArrayList<String> permissions = new ArrayList<>(10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        if (!permissions.isEmpty()) {
            notificationPermissionLauncher.launch(permissions.toArray(new String[0]));
        }

        ComposableBlock content = new ComposableBlock(-1644291683, true, new ContentLambda(this, (byte) 0));
        ViewGroup.LayoutParams layoutParams = ContentDefaults.layoutParams;
        View childAt = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        // If the content root's first child is already a ComposeHostView, only its content is
        // replaced; a new host is created and attached only otherwise.
        ComposeHostView existing = childAt instanceof ComposeHostView ? (ComposeHostView) childAt : null;
        if (existing != null) {
            existing.setParentCompositionContext(null);
            existing.setContent(content);
        } else {
            ComposeHostView view = new ComposeHostView(this);
            view.setParentCompositionContext(null);
            view.setContent(content);
            View decorView = getWindow().getDecorView();
            // Each view-tree owner tag is set on the decor view only when none is found, so owners
            // already installed there are kept.
            if (ViewTreeLifecycleOwner.get(decorView) == null) {
                decorView.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewTreeViewModelStoreOwner.get(decorView) == null) {
                decorView.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (ViewTreeSavedStateRegistryOwner.get(decorView) == null) {
                decorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(view, layoutParams);
        }

        Intent intent = getIntent();
        // The extra is removed before acting, so this intent object triggers at most one connect
        // attempt; nothing happens if the VPN is already running.
        if (intent != null
                && intent.getBooleanExtra("app.accel.CONNECT", false)) {
            intent.removeExtra("app.accel.CONNECT");
            if (!VpnState.isRunning()) {
                // prepare returns null once this app holds VPN consent, so the service is started
                // directly; a non-null intent shows the system consent dialog.
                Intent permission = VpnService.prepare(this);
                if (permission != null) {
                    vpnPermissionLauncher.launch(permission);
                } else {
                    Intent start = new Intent(this, AccelVpnService.class)
                            .setAction("app.accel.vpn.START");
                    startForegroundService(start);
                }
            }
        }
    }

    /**
     * Runs the same connect handling for intents delivered to a live instance; the new intent is
     * not passed to setIntent, so getIntent still returns the earlier one.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("app.accel.CONNECT", false)) {
            intent.removeExtra("app.accel.CONNECT");
            if (!VpnState.isRunning()) {
                Intent permission = VpnService.prepare(this);
                if (permission != null) {
                    vpnPermissionLauncher.launch(permission);
                } else {
                    Intent start = new Intent(this, AccelVpnService.class)
                            .setAction("app.accel.vpn.START");
                    startForegroundService(start);
                }
            }
        }
    }
}

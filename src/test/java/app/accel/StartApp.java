/*
 * A JUnit test used as a launcher. The SystemHost field is installed when the test instance is
 * built, and start() then runs the server, signs the app and picks an entry from the start.entry
 * system property. Every entry builds its component through Robolectric and calls settle, which
 * lets real background threads and main-looper messages run for about five seconds, then prints
 * its results to standard output. The activity entry also renders the window to a PNG, while the
 * tile and service entries print the connection state and the active notifications.
 */
package app.accel;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.accel.vpn.AccelTileService;
import app.accel.vpn.AccelVpnService;
import app.accel.vpn.ShadowNetworkUtilsInternal;
import app.accel.vpn.ShadowVpnBuilder;
import app.accel.vpn.SystemHost;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.StandInServer;
import unnamed.ApiTestSupport;

/**
 * The start command (README): boots the app under Robolectric as Android would, with the stand-in
 * server, and runs one entry point: {@code main} (MainActivity, the default), {@code tile} (a tap on
 * the quick-settings tile), {@code start} or {@code stop} (the VPN service's actions). It writes what
 * the entry shows: the screen's texts and target/start/screen.png, or the notifications and tile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowVpnBuilder.class, ShadowNetworkUtilsInternal.class})
public class StartApp {
    private final Context context = RuntimeEnvironment.getApplication();
    // The system's VPN, status bar and tile host, as the service and the tile reach them.
    private final SystemHost host = SystemHost.install();

    @Test
    public void start() throws Exception {
        StandInServer.start();
        // Installed as a release is: signed with the release certificate that IntegrityCheck expects.
        ApiTestSupport.INSTANCE.sign(context, ApiTestSupport.INSTANCE.getReleaseCert());
        // Defaults to main; for example, -Dstart.entry=tile on the JVM selects the tile tap.
        String entry = System.getProperty("start.entry", "main");
        switch (entry) {
            case "main": showActivity(); break;
            case "tile": runTile(); break;
            case "start": runService("app.accel.vpn.START"); break;
            case "stop": runService("app.accel.vpn.STOP"); break;
            // Any other value, including a mistyped one, fails the run.
            default: throw new IllegalArgumentException("entry: main, tile, start or stop");
        }
    }

    private void showActivity() throws Exception {
        // setup() takes the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== MainActivity shows:");
        printTexts(root);
        // Nothing sizes the window here, so the tree is measured and laid out at exactly 1080×2200
        // before drawing; with the native graphics mode the bitmap gets real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        // The path is relative to the working directory, and its parents are created as needed.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private void runTile() throws Exception {
        // The tile is bound with the host's tile binding, so its calls to the system reach
        // SystemHost; listening starts before the tap so the tile follows the connection state.
        TileService service = Robolectric.buildService(AccelTileService.class, host.tileBinding(context)).create().bind().get();
        service.onStartListening();
        service.onClick();
        settle();
        // The state is Tile's int constant: 0 unavailable, 1 inactive, 2 active.
        System.out.println("== tile: state " + service.getQsTile().getState() + ", label " + service.getQsTile().getLabel());
        // This is null unless the tap started an activity, as it does when VPN consent is missing.
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) System.out.println("== tile opened: " + next);
        printNotifications();
    }

    private void runService(String action) throws Exception {
        Intent intent = new Intent(context, AccelVpnService.class).setAction(action);
        // Flags 0 and start id 1, as a first start would have.
        Robolectric.buildService(AccelVpnService.class, intent).create().startCommand(0, 1);
        settle();
        printNotifications();
    }

    /** Lets the app's background work and main-thread messages run for a few seconds. */
    private void settle() throws InterruptedException {
        // Fifty rounds of 100 ms give about five seconds of real time for background threads;
        // idling the main looper each round runs the messages they post, and the last idle catches
        // any posted during the final sleep.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private void printNotifications() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        System.out.println("== connection: " + unnamed.ConnectionStatus.INSTANCE.getState().getValue());
        System.out.println("== notifications:");
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // These keys are Notification.EXTRA_TITLE and EXTRA_TEXT; either value may print as
            // null.
            System.out.println("  " + n.getNotification().extras.getCharSequence("android.title")
                    + " | " + n.getNotification().extras.getCharSequence("android.text"));
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first in child order, so the output follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

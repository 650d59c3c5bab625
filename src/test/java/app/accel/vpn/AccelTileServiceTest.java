package app.accel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import unnamed.Connected;
import unnamed.ConnectionStatus;
import unnamed.Connecting;
import unnamed.Disconnected;
import unnamed.Node;

@RunWith(RobolectricTestRunner.class)
public class AccelTileServiceTest {
    /** The system's side of the tile binding: records the activity the tile asks to open. */
    public static class QsHost {
        public PendingIntent started;

        public void startActivity(IBinder token, PendingIntent intent) {
            started = intent;
        }
    }

    private final QsHost host = new QsHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AccelTileService> controller;
    private AccelTileService tile;

    @Before
    public void bindTile() {
        Binder binder = new Binder();
        binder.attachInterface(ReflectionHelpers.createDelegatingProxy(IQSService.class, host), IQSService.class.getName());
        Intent bind = new Intent(app, AccelTileService.class).putExtra("service", binder).putExtra("token", new Binder());
        controller = Robolectric.buildService(AccelTileService.class, bind).create().bind();
        tile = controller.get();
    }

    @After
    public void reset() {
        ConnectionStatus.INSTANCE.getMutableState().setValue(Disconnected.INSTANCE);
        controller.unbind();
    }

    @Test
    public void tapStopsARunningTunnel() {
        ConnectionStatus.INSTANCE.getMutableState().setValue(Connecting.INSTANCE);
        tile.onClick();
        assertEquals("app.accel.vpn.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tapWithoutConsentOpensTheAppToConnect() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        tile.onClick();
        Intent opened = shadowOf(host.started).getSavedIntent();
        assertTrue(opened.getBooleanExtra("app.accel.CONNECT", false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapWithConsentStartsTheService() {
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("app.accel.vpn.START", start.getAction());
        assertEquals(AccelVpnService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void listeningTileShowsTheConnectionState() {
        tile.onStartListening();
        Node node = new Node("hk-1", "Hong Kong 1", "HK", false, "{}");
        ConnectionStatus.INSTANCE.getMutableState().setValue(new Connected(1L, node, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Hong Kong 1", tile.getQsTile().getSubtitle());
        ConnectionStatus.INSTANCE.getMutableState().setValue(Disconnected.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
    }
}

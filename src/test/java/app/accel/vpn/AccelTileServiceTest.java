/*
 * Robolectric tests of AccelTileService taps and listening. Each test binds a new tile through a
 * SystemHost's tile binding. reset puts ConnectionStatus back to Disconnected and unbinds, because
 * that status is a shared object that outlives a single test. The tap tests steer the outcome
 * through the VPN prepare result and then read what the application started.
 */
package app.accel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import unnamed.Connected;
import unnamed.ConnectionStatus;
import unnamed.Connecting;
import unnamed.Disconnected;
import unnamed.Node;

@RunWith(RobolectricTestRunner.class)
public class AccelTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AccelTileService> controller;
    private AccelTileService tile;

    @Before
    public void bindTile() {
        // The tile is bound, not only created, so it has a host to call.
        controller = Robolectric.buildService(AccelTileService.class, SystemHost.install().tileBinding(app)).create().bind();
        tile = controller.get();
    }

    @After
    public void reset() {
        // Resetting the shared status keeps a Connecting or Connected value from reaching the next
        // test.
        ConnectionStatus.INSTANCE.getMutableState().setValue(Disconnected.INSTANCE);
        controller.unbind();
    }

    @Test
    public void tapStopsARunningTunnel() {
        // Connecting counts as running, so a tap sends STOP instead of connecting.
        ConnectionStatus.INSTANCE.getMutableState().setValue(Connecting.INSTANCE);
        tile.onClick();
        assertEquals("app.accel.vpn.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void tapWithoutConsentOpensTheAppToConnect() {
        // A non-null prepare result means consent is missing; the tile then opens the app with the
        // connect extra.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        tile.onClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("app.accel.CONNECT", false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapWithConsentStartsTheService() {
        // A null result means consent is already given, so the tile starts AccelVpnService
        // directly.
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("app.accel.vpn.START", start.getAction());
        assertEquals(AccelVpnService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void listeningTileShowsTheConnectionState() {
        tile.onStartListening();
        // The node's second argument is the name the subtitle shows.
        Node node = new Node("hk-1", "Hong Kong 1", "HK", false, "{}");
        ConnectionStatus.INSTANCE.getMutableState().setValue(new Connected(1L, node, false));
        // Runs the queued main-thread work so the tile has applied the new state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Hong Kong 1", tile.getQsTile().getSubtitle());
        ConnectionStatus.INSTANCE.getMutableState().setValue(Disconnected.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Ends listening so the tile stops following the state.
        tile.onStopListening();
    }
}

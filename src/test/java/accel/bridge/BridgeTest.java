package accel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import java.io.FileOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @After
    public void stopCore() {
        Bridge.stop();
    }

    @Test
    public void coreCountsWhatTheTunnelSends() throws Exception {
        assertNotNull(Bridge.version());
        assertThrows(Exception.class, () -> Bridge.start("not json", 0));
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        Bridge.start("{\"outbounds\":[]}", pipe[0].getFd());
        assertTrue(Bridge.isRunning());
        try (FileOutputStream out = new FileOutputStream(pipe[1].getFileDescriptor())) {
            out.write(new byte[1500]);
        }
        long uplink = 0;
        for (int i = 0; i < 50 && uplink < 1500; i++) {
            Thread.sleep(20);
            uplink = new JSONObject(Bridge.queryStats()).getLong("uplink");
        }
        assertEquals(1500, uplink);
    }
}

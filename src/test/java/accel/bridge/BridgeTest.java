package accel.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
        // A FIFO stands in for the TUN device: the core reads what the apps send.
        File tun = new File(Files.createTempDirectory("tun").toFile(), "tun0");
        assertEquals(0, new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor());
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        Bridge.start("{\"outbounds\":[]}", fd.getFd());
        assertTrue(Bridge.isRunning());
        try (FileOutputStream out = new FileOutputStream(tun)) {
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

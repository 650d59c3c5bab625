// Stand-in for the gomobile "go.Seq" runtime class of the Go proxy core (gojni),
// which is not available here. It only loads the stand-in native library and
// keeps the refnum bookkeeping that accel.bridge.Bridge uses.
package go;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private static final String LIB = "gojni";
    private static boolean loaded;
    private static final Map<Integer, Proxy> refs = new HashMap<>();

    private Seq() {}

    /** Loads libgojni once per class loader. */
    public static synchronized void touch() {
        if (loaded) return;
        try {
            System.loadLibrary(LIB);
        } catch (UnsatisfiedLinkError e) {
            // A JNI library binds to one class loader only. Robolectric can load this
            // class in several sandboxes of one JVM, so load a private copy instead.
            String msg = e.getMessage();
            if (msg == null || !msg.contains("already loaded in another classloader")) throw e;
            System.load(privateCopy(e));
        }
        loaded = true;
    }

    private static String privateCopy(UnsatisfiedLinkError cause) {
        String name = System.mapLibraryName(LIB);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir.isEmpty() ? "." : dir, name);
            if (!lib.isFile()) continue;
            try {
                File copy = File.createTempFile(LIB + "-", "-" + name);
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return copy.getAbsolutePath();
            } catch (IOException io) {
                UnsatisfiedLinkError err = new UnsatisfiedLinkError("cannot copy " + lib + ": " + io);
                err.initCause(cause);
                throw err;
            }
        }
        throw cause;
    }

    public static void incGoRef(int refnum, Proxy obj) {
        synchronized (refs) { refs.put(refnum, obj); }
    }

    public static void trackGoRef(int refnum, Proxy obj) {
        synchronized (refs) { refs.put(refnum, obj); }
    }
}

/*
 * Static entry points into a native library via go.Seq; the class initializer runs Seq.touch()
 * then _init() once, before any native method is reachable.
 */
package accel.bridge;

import go.Seq;

public abstract class Bridge {
    static { Seq.touch(); _init(); }
    private static native void _init();

    private Bridge() {}

    /**
     * Empty body: a call only forces the class initializer above to run.
     */
    public static void touch() {
    }

    public static native void setAssetDir(String dir);

    public static native void setBootstrapDNS(String dns);

    public static native void setMemoryLimit(long limit);

    public static native void setProtector(SocketProtector protector);

    public static final String ProxyOutboundTag = "proxy";

    public static native boolean isRunning();

    public static native long measureDelay(String config, String url, int timeout);

    public static native String queryStats();

    public static native void start(String config, int fd);

    public static native void stop();

    public static native String version();

    /**
     * Handle for a native-side object keyed by refnum; the constructor registers it via
     * Seq.trackGoRef and incRefnum adds a reference.
     */
    public static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native boolean protect(int fd);

        public proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        private final int refnum;
    }
}

package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Suspend lambdas grouped by {@code kind}: 0 stores auth tokens, 1 launches a job into the owner's
 * slot, 2 compares gs values, 3 downloads updated rule files, 4 saves accel settings.
 */
public final class RemoteRuleSync extends dn1 implements l70 {
    public final byte kind;
    public final Object arg;
    public Object input;

    public RemoteRuleSync(Object arg, mq continuation, byte kind) {
        super(2, continuation);
        this.kind = kind;
        this.arg = arg;
    }

    /**
     * Kinds 0, 3 and 4 discard the result of s and return hv1.a; kinds 1 and 2 return their
     * Boolean.
     */
    @Override
    public final Object g(Object p1, Object p2) {
        switch (kind) {
            case 0:
                ((RemoteRuleSync) q((mq) p2, (os0) p1)).s(hv1.a);
                return hv1.a;
            case 1:
                return ((RemoteRuleSync) q((mq) p2, (sr) p1)).s(hv1.a);
            case 2:
                return ((RemoteRuleSync) q((mq) p2, (gl1) p1)).s(hv1.a);
            case 3:
                ((RemoteRuleSync) q((mq) p2, (sr) p1)).s(hv1.a);
                return hv1.a;
            default:
                ((RemoteRuleSync) q((mq) p2, (os0) p1)).s(hv1.a);
                return hv1.a;
        }
    }

    @Override
    public final mq q(mq continuation, Object obj) {
        switch (kind) {
            case 0: {
                RemoteRuleSync s = new RemoteRuleSync((JSONObject) arg, continuation, (byte) 0);
                s.input = obj;
                return s;
            }
            case 1: {
                RemoteRuleSync s = new RemoteRuleSync((es) arg, continuation, (byte) 1);
                s.input = obj;
                return s;
            }
            case 2: {
                RemoteRuleSync s = new RemoteRuleSync((gl1) arg, continuation, (byte) 2);
                s.input = obj;
                return s;
            }
            case 3: {
                RemoteRuleSync s = new RemoteRuleSync((Context) arg, continuation, (byte) 3);
                s.input = obj;
                return s;
            }
            default: {
                RemoteRuleSync s = new RemoteRuleSync((h70) arg, continuation, (byte) 4);
                s.input = obj;
                return s;
            }
        }
    }

    @Override
    public final Object s(Object obj) {
        try {
            boolean z = true;
            switch (kind) {
                case 0: {
                    os0 prefs = (os0) input;
                    hm.g0(obj);
                    JSONObject json = (JSONObject) arg;
                    // getString and getLong throw when a key is missing; writes already made stay,
                    // so userId can be saved without the tokens.
                    prefs.d(AuthRepository.USER_ID_KEY, json.getString("userId"));
                    prefs.d(AuthRepository.ACCESS_KEY, json.getString("accessToken"));
                    t41 expKey = AuthRepository.ACCESS_EXP_KEY;
                    long n = System.currentTimeMillis();
                    // Expiry is absolute: now plus the lifetime in seconds times 1000. Example:
                    // 3600 at now = 1,000,000 ms stores 4,600,000.
                    prefs.d(expKey, new Long(json.getLong("accessExpiresIn") * 1000 + n));
                    prefs.d(AuthRepository.REFRESH_KEY, json.getString("refreshToken"));
                    return hv1.a;
                }
                case 1: {
                    hm.g0(obj);
                    sr scope = (sr) input;
                    es owner = (es) arg;
                    // The previous job is taken out of the slot and passed to the new job.
                    sf0 previous = (sf0) owner.b.getAndSet(null);
                    bl1 launch = ep0.D(scope, null, new i7(previous, owner, null, (byte) 1), 3);
                    // The new job is installed only while the slot is empty; if another job claims
                    // it first, the result is false.
                    while (!owner.b.compareAndSet(null, launch)) {
                        if (owner.b.get() != null) {
                            z = false;
                            break;
                        }
                    }
                    return Boolean.valueOf(z);
                }
                case 2: {
                    gl1 cur = (gl1) input;
                    hm.g0(obj);
                    // True only when the current value is a gs whose a is at most arg's a; any
                    // other type gives false.
                    z = cur instanceof gs && ((gs) cur).a <= ((gs) ((gl1) arg)).a;
                    return Boolean.valueOf(z);
                }
                case 3: {
                    Context context = (Context) arg;
                    sr scope = (sr) input;
                    hm.g0(obj);
                    // Reads the current payload once and walks its rule entries.
                    RemoteConfigPayload payload = (RemoteConfigPayload) RemoteConfig.configState.getValue();
                    for (Map.Entry entry : (Set<Map.Entry>) payload.rules.entrySet()) {
                        String agent = (String) entry.getKey();
                        GeoConfig remote = (GeoConfig) entry.getValue();
                        long version = remote.version;
                        String url = remote.url;
                        // Entries at or below this version are skipped.
                        if (version <= 20261027033511L) {
                            continue;
                        }
                        RemoteConfig instance = RemoteConfig.INSTANCE;
                        // Agents that already have a cached file are not downloaded again.
                        if (RemoteConfig.getCachedFile(context, agent) != null) {
                            continue;
                        }
                        // Only URLs under this prefix are fetched.
                        if (!url.startsWith("https://rules.example/download/")) {
                            continue;
                        }
                        Throwable u;
                        Object outcome;
                        try {
                            HttpURLConnection conn = (HttpURLConnection) ((URLConnection) new URL(url).openConnection());
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(30000);
                            // Redirects are not followed, so a redirect response fails the status
                            // check below.
                            conn.setInstanceFollowRedirects(false);
                            byte[] data;
                            try {
                                // Any status other than 200 throws and is caught per entry below.
                                if (conn.getResponseCode() != 200) {
                                    throw new IllegalStateException(("HTTP " + conn.getResponseCode()).toString());
                                }
                                InputStream input = conn.getInputStream();
                                try {
                                    input.getClass();
                                    // Buffer starts at 8192 bytes or the reported available size,
                                    // whichever is larger.
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(8192, input.available()));
                                    r5.h(input, bos);
                                    data = bos.toByteArray();
                                    data.getClass();
                                } catch (Throwable e) {
                                    try {
                                        throw e;
                                    } catch (Throwable th) {
                                        bu.i(input, e);
                                        throw th;
                                    }
                                }
                                input.close();
                            } catch (Throwable th) {
                                // The connection is disconnected on both the failure and the
                                // success path.
                                conn.disconnect();
                                throw th;
                            }
                            conn.disconnect();
                            String expectedSha = remote.sha256;
                            byte[] dg = MessageDigest.getInstance("SHA-256").digest(data);
                            dg.getClass();
                            // The formatted digest must equal remote.sha256 exactly; on mismatch
                            // nothing is written.
                            if (!hd.W(dg, "", new wu0((byte) 22), 30).equals(expectedSha)) {
                                throw new IllegalStateException("sha256 mismatch");
                            }
                            File dir = new File(context.getFilesDir(), "xray-remote");
                            dir.mkdirs();
                            // The version marker is removed first and rewritten last, so a failure
                            // in between leaves no marker claiming the new version.
                            new File(dir, agent + ".version").delete();
                            // Data goes to a temp file first; the file named after the agent is
                            // only produced by renaming a fully written temp file.
                            File tmp = new File(dir, agent + ".tmp");
                            FileOutputStream out = new FileOutputStream(tmp);
                            try {
                                out.write(data);
                            } catch (Throwable e) {
                                try {
                                    throw e;
                                } catch (Throwable th) {
                                    bu.i(out, e);
                                    throw th;
                                }
                            }
                            out.close();
                            if (!tmp.renameTo(new File(dir, agent))) {
                                throw new IllegalStateException("rename failed");
                            }
                            hm.j0(new File(dir, agent + ".version"), String.valueOf(version));
                            // On success the outcome is Log.i's return value; a failure becomes an
                            // r91 wrapper.
                            outcome = new Integer(Log.i("AccelRemote", "rules updated: " + agent + " v" + version));
                        } catch (Throwable t) {
                            outcome = new r91(t);
                        }
                        // Failures are logged per entry, so one failed download does not stop the
                        // remaining agents.
                        if ((u = s91.a(outcome)) != null) {
                            Log.w("AccelRemote", "rules download failed: " + agent + " " + u.getMessage());
                        }
                    }
                    return hv1.a;
                }
                default: {
                    os0 prefs = (os0) input;
                    hm.g0(obj);
                    // The transform gets the settings read from prefs and its result is written
                    // back field by field, enums by name.
                    AccelSettings settings = (AccelSettings) ((h70) arg).j(AppPolicy.toSettings(prefs));
                    prefs.d(AppPolicy.KEY_MODE, settings.mode.name());
                    prefs.d(AppPolicy.KEY_NODE, settings.nodeId);
                    prefs.d(AppPolicy.KEY_PER_APP_MODE, settings.perAppMode.name());
                    prefs.d(AppPolicy.KEY_PER_APP_PACKAGES, settings.perAppPackages);
                    return hv1.a;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

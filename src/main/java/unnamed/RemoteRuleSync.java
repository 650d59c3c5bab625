/*
 * Runs one of three suspend bodies chosen by kind: kind 0 copies a user id and tokens from a JSON
 * object into preferences, kind 3 downloads the rule files listed in RemoteConfig into the app's
 * files directory, and any other kind rewrites the stored accel settings through a transform
 * function. Each instance holds an arg fixed at construction; create copies it into a new instance
 * that also carries the call's input, and invoke runs that new instance's invokeSuspend at once.
 * Exceptions, checked ones included, leave invokeSuspend unchanged through sneakyThrow, except in
 * kind 3, where each download's failure is caught and only logged.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

import androidx.datastore.preferences.core.MutablePreferences;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

/**
 * Suspend lambdas grouped by {@code kind}: 0 stores auth tokens, 3 downloads updated rule files,
 * 4 saves accel settings (kinds 1 and 2, library lambdas, are in src/unused).
 */
public final class RemoteRuleSync extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Picks the branch in invoke, create and invokeSuspend; any value other than 0 and 3 falls to
     * the default branches, and create gives the new instance kind 4.
     */
    public final byte kind;
    /**
     * A JSONObject for kind 0, a Context for kind 3 and a Function1 applied to the current
     * settings for the default kind; create passes it on to the new instance.
     */
    public final Object arg;
    /**
     * Set only by create, so it is null on the instance that create and invoke are called on;
     * kinds 0 and 4 read it as MutablePreferences and kind 3 ignores it.
     */
    public Object input;

    public RemoteRuleSync(Object arg, Continuation continuation, byte kind) {
        // Arity 2 matches the two parameters of Function2, the input and the continuation.
        super(2, continuation);
        this.kind = kind;
        this.arg = arg;
    }

    /**
     * Kinds 0, 3 and 4 discard the result of invokeSuspend and return
     * Unit.INSTANCE.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each call runs on a new instance from create, so input set for one call stays on that
        // instance; passing Unit lets the throwOnFailure check in invokeSuspend go through.
        switch (kind) {
            case 0:
                ((RemoteRuleSync) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 3:
                ((RemoteRuleSync) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            // Same cast as kind 0, because the default kind also works on a MutablePreferences.
            default:
                ((RemoteRuleSync) create((MutablePreferences) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each branch casts arg to the type its body expects, so a wrong arg fails here with
        // ClassCastException rather than later in invokeSuspend.
        switch (kind) {
            case 0: {
                RemoteRuleSync s = new RemoteRuleSync((JSONObject) arg, continuation, (byte) 0);
                s.input = obj;
                return s;
            }
            case 3: {
                RemoteRuleSync s = new RemoteRuleSync((Context) arg, continuation, (byte) 3);
                s.input = obj;
                return s;
            }
            default: {
                RemoteRuleSync s = new RemoteRuleSync((Function1) arg, continuation, (byte) 4);
                s.input = obj;
                return s;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (kind) {
                case 0: {
                    MutablePreferences prefs = (MutablePreferences) input;
                    // Rethrows only if obj is a Result.Failure; invoke always passes Unit.
                    ResultKt.throwOnFailure(obj);
                    JSONObject json = (JSONObject) arg;
                    // A missing key makes getString or getLong throw JSONException, which
                    // sneakyThrow lets through; keys set before the failing one stay set on prefs.
                    prefs.set(AuthRepository.USER_ID_KEY, json.getString("userId"));
                    prefs.set(AuthRepository.ACCESS_KEY, json.getString("accessToken"));
                    long now = System.currentTimeMillis();
                    // accessExpiresIn is in seconds and becomes an absolute time in milliseconds:
                    // 3600 with now = T gives T + 3,600,000.
                    prefs.set(AuthRepository.ACCESS_EXP_KEY, json.getLong("accessExpiresIn") * 1000 + now);
                    prefs.set(AuthRepository.REFRESH_KEY, json.getString("refreshToken"));
                    return Unit.INSTANCE;
                }
                case 3: {
                    Context context = (Context) arg;
                    ResultKt.throwOnFailure(obj);
                    // Reads the config value once; each entry of its geo map names one rule file
                    // with its version, URL and expected hash.
                    RemoteConfigPayload payload = RemoteConfig.configState.getValue();
                    for (Map.Entry<String, GeoConfig> entry : payload.geo.entrySet()) {
                        String name = entry.getKey();
                        GeoConfig remote = entry.getValue();
                        long version = remote.version;
                        String url = remote.url;
                        // Entries whose version does not exceed this fixed threshold are skipped.
                        if (version <= 20261027033511L) {
                            continue;
                        }
                        // Files that are already cached are not downloaded again.
                        if (RemoteConfig.getCachedFile(context, name) != null) {
                            continue;
                        }
                        // URLs without this exact prefix are skipped silently, with no log line.
                        if (!url.startsWith("https://rules.example/download/")) {
                            continue;
                        }
                        Throwable u;
                        Object outcome;
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(30000);
                            // Redirects are not followed, so a 3xx reply fails the 200 check below
                            // and is logged as a failure.
                            conn.setInstanceFollowRedirects(false);
                            byte[] data;
                            try {
                                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    throw new IllegalStateException("HTTP " + conn.getResponseCode());
                                }
                                InputStream input = conn.getInputStream();
                                try {
                                    // Starts with at least 8192 bytes of buffer, more if the
                                    // stream already reports more bytes available.
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(8192, input.available()));
                                    ByteStreamsKt.copyTo(input, bos, 8192);
                                    data = bos.toByteArray();
                                } catch (Throwable e) {
                                    try {
                                        throw e;
                                    } catch (Throwable th) {
                                        // Closes the stream while keeping the original error as
                                        // the one thrown, then rethrows it.
                                        CloseableKt.closeFinally(input, e);
                                        throw th;
                                    }
                                }
                                input.close();
                            } catch (Throwable th) {
                                // The connection is closed on this failure path and on the success
                                // path below.
                                conn.disconnect();
                                throw th;
                            }
                            conn.disconnect();
                            byte[] dg = MessageDigest.getInstance("SHA-256").digest(data);
                            // Each digest byte becomes two lowercase hex digits, so the 32-byte
                            // SHA-256 turns into a 64-character string; with limit -1 nothing is
                            // cut, and the text must equal remote.sha256 exactly.
                            if (!ArraysKt.joinToString(dg, "", "", "", -1, "...", (Function1<Byte, CharSequence>) b -> String.format("%02x", b)).equals(remote.sha256)) {
                                throw new IllegalStateException("sha256 mismatch");
                            }
                            File dir = new File(context.getFilesDir(), "xray-remote");
                            dir.mkdirs();
                            // The old version marker goes before the data file changes and is
                            // written again only after the rename succeeds, so a marker is present
                            // only beside a completely written file.
                            new File(dir, name + ".version").delete();
                            // Data goes to a temp file first; the file under its name is only
                            // produced by renaming a fully written temp file.
                            File tmp = new File(dir, name + ".tmp");
                            FileOutputStream out = new FileOutputStream(tmp);
                            try {
                                out.write(data);
                            } catch (Throwable e) {
                                try {
                                    throw e;
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(out, e);
                                    throw th;
                                }
                            }
                            out.close();
                            // renameTo reports failure by returning false rather than throwing,
                            // hence the explicit check.
                            if (!tmp.renameTo(new File(dir, name))) {
                                throw new IllegalStateException("rename failed");
                            }
                            // The version is stored as decimal text in UTF-8.
                            FilesKt.writeText(new File(dir, name + ".version"), String.valueOf(version), Charsets.UTF_8);
                            // On success the outcome is Log.i's return value; a failure becomes an
                            // Result.Failure wrapper.
                            outcome = Log.i("AccelRemote", "rules updated: " + name + " v" + version);
                        } catch (Throwable t) {
                            outcome = new Result.Failure(t);
                        }
                        // Failures are logged per entry, so one failed download does not stop the
                        // remaining files.
                        if ((u = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null) != null) {
                            // Only the exception message is logged, with the file name.
                            Log.w("AccelRemote", "rules download failed: " + name + " " + u.getMessage());
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    MutablePreferences prefs = (MutablePreferences) input;
                    ResultKt.throwOnFailure(obj);
                    // Loads the stored settings, passes them to the function and writes all four
                    // fields of its result back, so fields the function leaves unchanged are
                    // rewritten with their old values.
                    AccelSettings settings = (AccelSettings) ((Function1) arg).invoke(AppPolicy.toSettings(prefs));
                    // Enums are stored by name(), so they can only be read back with the same
                    // constant names.
                    prefs.set(AppPolicy.KEY_MODE, settings.mode.name());
                    prefs.set(AppPolicy.KEY_NODE, settings.nodeId);
                    prefs.set(AppPolicy.KEY_PER_APP_MODE, settings.perAppMode.name());
                    prefs.set(AppPolicy.KEY_PER_APP_PACKAGES, settings.perAppPackages);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and the compiler infers RuntimeException for T at the call site,
        // so the original throwable is thrown without wrapping; the return type only lets callers
        // write throw.
        throw (T) thrown;
    }
}

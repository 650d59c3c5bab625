package unnamed

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** Shared set-up: the stand-in server, empty stores, and the package signed as a release install is. */
object ApiTestSupport {
    val releaseCert: ByteArray = javaClass.getResourceAsStream("/unnamed/release-cert.der")!!.readBytes()

    fun freshApp(): Context {
        StandInServer.start()
        StandInServer.reset()
        val ctx = RuntimeEnvironment.getApplication()
        freshAuth(ctx)
        runBlocking { ctx.settingsStore.edit { it.clear() } }
        sign(ctx, releaseCert)
        return ctx
    }

    /** Forgets the device's credentials, as a new install does. */
    fun freshAuth(ctx: Context) = runBlocking { ctx.authStore.edit { it.clear() } }

    /** Installs the package with this signing certificate (none when null). */
    fun sign(ctx: Context, cert: ByteArray?) {
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        val signatures = cert?.let { arrayOf(Signature(it)) } ?: emptyArray()
        info.signatures = signatures
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
    }

    /**
     * Runs [block] with the stand-in's config payload, changed by [edit], in place as if accepted:
     * the stand-in cannot sign with the app's key.
     */
    internal inline fun withConfig(ctx: Context, edit: (JSONObject) -> Unit = {}, block: () -> Unit) {
        val payload = runBlocking { JSONObject(AccelApi.requestJson(ctx, null, "/v1/app/config", null, "GET").getString("payload")) }
        edit(payload)
        @Suppress("UNCHECKED_CAST")
        val state = RemoteConfig::class.java.getDeclaredField("_configState").apply { isAccessible = true }
            .get(RemoteConfig) as MutableStateFlow<RemoteConfigPayload>
        val before = state.value
        state.value = RemoteConfig.parseConfig(payload)
        try {
            block()
        } finally {
            state.value = before
        }
    }
}

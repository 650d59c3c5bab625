/*
 * Checks RemoteConfig.fetch. A payload fetched from StandInServer is refused because it is not
 * signed with the app's key. With a payload put in place through ApiTestSupport.withConfig, only
 * the listed rule file with its given hash, version and URL is cached; copies with one of those
 * fields changed are not.
 */
package unnamed

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @Test
    fun refusesAPayloadNotSignedWithTheAppsKey() = runBlocking {
        // Compared by identity: a refused fetch must leave the very same state object in place and
        // write no cache file.
        val before = RemoteConfig.configState.value
        RemoteConfig.fetch(ctx)
        assertSame(before, RemoteConfig.configState.value)
        assertFalse(File(ctx.filesDir, "api/remote-config.json").exists())
    }

    @Test
    fun downloadsTheRuleFilesOfTheCurrentConfig() = runBlocking {
        lateinit var good: JSONObject
        ApiTestSupport.withConfig(ctx, { payload ->
            good = payload.getJSONObject("geo").getJSONObject("geoip.dat")
            payload.getJSONObject("geo")
                .put("bad.dat", JSONObject(good.toString()).put("sha256", "0".repeat(64)))
                .put("old.dat", JSONObject(good.toString()).put("version", 20261027033511L))
                .put("elsewhere.dat", JSONObject(good.toString()).put("url", "https://downloads.example/download/app-1.9.0.apk"))
        }) {
            // The config that withConfig put in place decides which files this fetch downloads.
            RemoteConfig.fetch(ctx)
            val file = RemoteConfig.getCachedFile(ctx, "geoip.dat")!!
            // Hashes the cached file as lowercase hex so it can be compared with the entry's
            // sha256.
            val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            assertEquals(good.getString("sha256"), sha)
            // The entry's version is written in a .version file beside the cached file.
            assertEquals(good.getLong("version").toString(), File(file.path + ".version").readText())
            // No altered entry may leave a cached file, or a file of its name, in xray-remote.
            for (name in listOf("bad.dat", "old.dat", "elsewhere.dat")) {
                assertNull(RemoteConfig.getCachedFile(ctx, name))
                assertFalse(File(ctx.filesDir, "xray-remote/$name").exists())
            }
        }
    }
}

/*
 * Reads the app's release feed and its accelerator settings. fetchLatestRelease asks the server
 * for the latest Android build, picks the entry for the device's CPU ABI when the feed has one,
 * and returns a ReleaseInfo only for a newer version whose download URL starts with the expected
 * prefix. settingsFlow and updateSettings read and write the shared settingsStore preferences, and
 * toSettings turns those stored strings into AccelSettings with defaults for missing or unknown
 * values.
 */
package unnamed

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object AppPolicy {
    @Throws(JSONException::class)
    suspend fun fetchLatestRelease(
        context: Context,
        currentVersionCode: Int
    ): ReleaseInfo? {
        // The version fields always come from the top-level body. The download fields (url,
        // sha256, size) come from `entry`, which starts as the body and may be replaced below by
        // an ABI-specific object.
        val body = AccelApi.requestJson(context, null, "/v1/app/android/latest", null, "GET")
        var entry: JSONObject = body
        // A device that lists arm64-v8a anywhere in SUPPORTED_ABIS gets the 64-bit entry. Every
        // other device asks for armeabi-v7a, even if it does not support that ABI.
        val abi = if (Build.SUPPORTED_ABIS.indexOf("arm64-v8a") >= 0) {
            "arm64-v8a"
        } else "armeabi-v7a"
        // The ABI object is used only when it has a non-empty url. Otherwise url, sha256 and size
        // stay on the top-level values.
        body.optJSONObject("abis")?.optJSONObject(abi)?.let {
            if (it.optString("url").isNotEmpty()) entry = it
        }
        val versionCode = body.getInt("versionCode")
        val versionName = body.getString("versionName")
        val url = entry.getString("url")
        // A checksum that is not exactly 64 hex digits after lowercasing becomes null rather than
        // failing the call.
        val sha = entry.optString("sha256").lowercase(Locale.ROOT).takeIf {
            Pattern.compile("[0-9a-f]{64}").matcher(it).matches()
        }
        val size = entry.optLong("size")
        val force = body.optBoolean("force")

        // A URL outside the fixed download prefix drops the whole release, even when its version
        // is newer.
        if (!url.startsWith("https://downloads.example/download/")) return null

        val latest =
              ReleaseInfo(versionCode, versionName, url, sha, size, force)
        // An equal or older version code yields null, so callers see null both for "up to date"
        // and for a rejected URL.
        return if (versionCode > currentVersionCode) latest else null
    }

    fun settingsFlow(context: Context): Flow<AccelSettings> {
        return context.applicationContext.settingsStore.data.map { toSettings(it) }
    }

    suspend fun updateSettings(
        context: Context,
        transform: (AccelSettings) -> AccelSettings
    ) {
        // The edit runs on the application context's store, so it changes the same data that
        // settingsFlow emits from.
        context.applicationContext.let {
            it.settingsStore.edit(
                  RemoteRuleSync(transform, null, 4.toByte()) as suspend (MutablePreferences) -> Unit
            )
        }
    }

        @JvmField
        val KEY_MODE = stringPreferencesKey("mode")

        @JvmField
        val KEY_NODE = stringPreferencesKey("node")

        @JvmField
        val KEY_PER_APP_MODE = stringPreferencesKey("per_app_mode")

        @JvmField
        val KEY_PER_APP_PACKAGES = stringSetPreferencesKey("per_app_packages")

        @JvmStatic
        fun toSettings(preferences: Preferences): AccelSettings {
            // A stored name that is not an AccelMode constant is caught and treated like a missing
            // value, giving SMART.
            val mode = preferences.get(KEY_MODE)?.let { runCatching { AccelMode.valueOf(it) }.getOrNull() }
            ?: AccelMode.SMART
            // A missing node falls back to "auto", a missing per-app mode to OFF, and a missing
            // package set to an empty set.
            val node = preferences.get(KEY_NODE) ?: "auto"
            val perApp = preferences.get(KEY_PER_APP_MODE)?.let { runCatching { PerAppMode.valueOf(it) }.getOrNull()
            } ?: PerAppMode.OFF
            val perAppPackages = preferences.get(KEY_PER_APP_PACKAGES) ?: emptySet()
            return AccelSettings(mode, node, perApp, perAppPackages)
        }
}

/*
 * Picks a working API base URL from a comma-separated list, stores the choice in the settings
 * store, and sends JSON requests through it. requestJson reuses the stored base if it is still in
 * the list, and otherwise calls resolveBaseUrl. On an IOException it asks resolveBaseUrl for a
 * different base and retries once. The mutex lets only one caller probe and write the store at a
 * time.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 加速平台 API 请求。 */
object AccelApi {

    /** API 地址，多个以逗号分隔。 */
    val apiBaseUrls: List<String> =
        "https://api.service.example".split(",").map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    val baseKey = stringPreferencesKey("base")
    val mutex = Mutex()
    /**
     * Zero means not yet read. A failed lookup leaves it at zero, so the next request tries again.
     */
    @Volatile var latestVersionCode: Long = 0L

    suspend fun resolveBaseUrl(context: Context, preferred: String?): String = mutex.withLock {
        val appContext = context.applicationContext
        // Passing the base that just failed as preferred skips the stored value, which forces a
        // fresh probe.
        val cached = appContext.settingsStore.data.first()[baseKey]?.takeIf { it in apiBaseUrls && it != preferred }
        cached?.let { return it }
        if (apiBaseUrls.isEmpty()) throw IOException("未配置 API 地址")
        // A null result, meaning no base was found, becomes an IOException.
        val base = coroutineScope { apiBaseUrls.findReachableBaseUrl() } ?: throw IOException("所有 API 地址均不可用")
        Log.i("AccelApi", "api base index ${apiBaseUrls.indexOf(base)}")
        appContext.settingsStore.edit { it[baseKey] = base }
        return base
    }

    suspend fun requestJson(
        context: Context,
        accessToken: String?,
        path: String,
        query: JSONObject? = null,
        method: String? = null,
    ): JSONObject {
        if (latestVersionCode == 0L) {
            latestVersionCode = runCatching {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
            }.getOrDefault(0L)
        }
        val appContext = context.applicationContext
        // This read does not take the mutex, so a base being written concurrently may not be seen
        // yet.
        val cached = appContext.settingsStore.data.first()[baseKey]?.takeIf { it in apiBaseUrls }
        val base = cached ?: resolveBaseUrl(context, null)
        // ApiException is rethrown as is. Only an IOException leads to one retry on another base.
        return try {
            withContext(Dispatchers.IO) { doRequestJson(base, path, accessToken, method, query, null, false) }
        } catch (e: ApiException) {
            // ApiException 直接抛出，不切换地址重试
            throw e
        } catch (e: IOException) {
            Log.w("AccelApi", "request via cached base failed: ${e.javaClass.simpleName}")
            val switched = resolveBaseUrl(context, base)
            // If probing picks the same base again, retrying is pointless, so the first error is
            // kept.
            if (switched == base) throw e
            withContext(Dispatchers.IO) { doRequestJson(switched, path, accessToken, method, query, null, false) }
        }
    }
}

package unnamed

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One JSON request. A non-2xx answer throws ApiException(error key, status); a network failure
 * throws a plain IOException. With [probe], any HTTP answer counts as success and no body is read.
 */
fun doRequestJson(
    base: String,
    path: String,
    accessToken: String?,
    method: String?,
    body: JSONObject?,
    timeoutMs: Int?,
    probe: Boolean,
): JSONObject {
    val conn = URL(base + path).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method ?: "GET"
        conn.connectTimeout = timeoutMs ?: 10_000
        conn.readTimeout = timeoutMs ?: 20_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-App-Version-Code", AccelApi.latestVersionCode.toString())
        accessToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        if (probe) return JSONObject()
        val ok = code in 200..299
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (!ok) throw ApiException(runCatching { JSONObject(text).getString("error") }.getOrNull() ?: "http_$code", code)
        return JSONObject(text)
    } finally {
        conn.disconnect()
    }
}

/** Probes every base at once; the first to give any HTTP answer wins, null when none does. */
suspend fun List<String>.findReachableBaseUrl(): String? = channelFlow {
    for (base in this@findReachableBaseUrl) launch(Dispatchers.IO) {
        if (runCatching { doRequestJson(base, "/", null, "GET", null, 5_000, true) }.isSuccess) send(base)
    }
}.firstOrNull()

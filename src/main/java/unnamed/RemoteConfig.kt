/*
 * Keeps the app's remote configuration in a StateFlow that starts as an empty version-0 payload.
 * The flow is replaced only by an envelope whose ECDSA signature over the payload string verifies
 * and whose version is not below a given minimum. loadCachedConfig replays the envelope saved on
 * disk once per process. fetch first calls it, then requests a fresh envelope, passes it through
 * the same verifyAndStore path and writes it to disk only when it is accepted. getCachedFile reads
 * the geo entries of the current state to decide whether a downloaded file with a matching
 * .version marker may be used.
 */
package unnamed

import android.content.Context
import android.util.Base64
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Удалённый конфиг: проверяет подпись, кэширует на диске и предоставляет состояние через `StateFlow`.
 * Содержит нотис, контактную почту, реестр гео-файлов, флаги и тексты.
 */
internal object RemoteConfig {
    @Volatile
    private var loaded = false
    /**
     * Version 0 with no notice, email, flags, texts or geo, so any verified config of version 0 or
     * more can replace it.
     */
    private val _configState = MutableStateFlow(
        RemoteConfigPayload(
            version = 0,
            notice = null,
            flags = emptyMap(),
            texts = emptyMap(),
            supportEmail = null,
            geo = emptyMap(),
        ),
    )
    /**
     * Read-only view for collectors; only verifyAndStore assigns the underlying value.
     */
    @JvmField val configState = _configState.asStateFlow()

    /** Проверка подписи payload -> разбор -> проверка `version` -> публикация в состоянии. true, если принято */
    fun verifyAndStore(envelope: JSONObject, minVersion: Long): Boolean {
        // optString means a missing field does not throw here; it fails the signature check or the
        // parse below instead.
        val payload = envelope.optString("payload"); val sig = envelope.optString("sig")
        // Any exception from building the key, decoding Base64 or verifying turns into false
        // rather than propagating.
        val ok = runCatching {
            // The signature covers the UTF-8 bytes of the payload string exactly as received, so
            // the JSON is parsed only after this check passes.
            val key: PublicKey = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeQ4i0g8aB60Dmo1ljEYyY5d8xeIokIcU9p4nncN2RdGjdNWujYGjsAoORu/V/bkkpRQ+1f+Dqu+oZVZ/niAcpA==", Base64.DEFAULT)))
            Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(payload.toByteArray()) }
                .verify(Base64.decode(sig, Base64.DEFAULT))
        }.getOrDefault(false)
        if (!ok) {
            Log.w("AccelRemote", "signature invalid, ignored")
            return false
        }
        // A parse failure, such as a missing version or a malformed geo entry, rejects the whole
        // envelope; only the exception class name is logged.
        val cfg = runCatching { parseConfig(JSONObject(payload)) }.getOrElse {
            Log.w(
                "AccelRemote",
                "bad payload: ${it.javaClass.simpleName}",
            )
            return false
        }
        // Equal versions pass, so a refetch of the same version republishes it; fetch passes the
        // current version, loadCachedConfig passes 0.
        if (cfg.version < minVersion) return false
        _configState.value = cfg
        return true
    }

    /** Вернуть скачанный гео-файл, если его версия выше порога и совпадает с сохранённой рядом; иначе null */
    @JvmStatic fun getCachedFile(context: Context, name: String): File? {
        // A name not listed in the current config yields null.
        val cfg = _configState.value.geo[name] ?: return null

        // Only versions strictly above this threshold are served; an entry whose version equals
        // the threshold returns null.
        val wanted = cfg.version.takeIf { it > 20261027033511L } ?: return null
        val dir = File(context.filesDir, "xray-remote")
        dir.mkdirs()
        // A missing, unreadable or non-numeric marker gives null, which never equals wanted, so
        // the file is withheld.
        val have = runCatching {
            File(dir, "$name.version").readText().trim().toLong()
        }.getOrNull()
        return File(dir, name).takeIf { have == wanted && it.exists() }
    }

    /** Один раз за процесс поднять сохранённый конфиг с диска */
    fun loadCachedConfig(context: Context) {
        // The flag is set before reading, so a missing or broken cache file is not retried for the
        // rest of the process.
        if (loaded) return
        loaded = true
        val envelope = runCatching {
            val dir = File(context.filesDir, "api")
            dir.mkdirs()
            JSONObject(File(dir, "remote-config.json").readText())
        }.getOrNull() ?: return
        // minVersion 0 accepts any verified cache, and the signature is checked again on every
        // load.
        verifyAndStore(envelope, minVersion = 0)
    }

    /** Разобрать payload конфига в [RemoteConfigPayload] */
    @Throws(JSONException::class)
    fun parseConfig(json: JSONObject): RemoteConfigPayload {
        val noticeObject = json.optJSONObject("notice")
        val notice =
            if (noticeObject != null) {
                val noticeId = noticeObject.getString("id")
                val title = noticeObject.getString("title")
                val body = noticeObject.getString("body")
                // A missing or non-https url becomes null.
                val url = noticeObject.optString("url").takeIf { it.startsWith("https://") }
                // A missing minimum defaults to 0, so without both bounds the notice applies to
                // every version code.
                val min = noticeObject.optLong("minVersionCode", 0)
                // Если max не задан, считаем его неограниченным.
                val max = noticeObject.optLong("maxVersionCode", Long.MAX_VALUE)
                NoticeConfig(noticeId, title, body, url, min, max)
            } else {
                null
            }
        val geoObject = json.optJSONObject("geo")
        val geo =
            if (geoObject != null) {
                buildMap {
                    // Empty keys are skipped; each entry needs url, sha256 and version or the
                    // whole parse throws. sha256 is stored lowercased.
                    for (name in geoObject.keys().asSequence().filter { it.isNotEmpty() }) {
                        val g = geoObject.getJSONObject(name)
                        put(
                            name,
                            GeoConfig(
                                url = g.getString("url"),
                                sha256 = g.getString("sha256").lowercase(),
                                version = g.getLong("version"),
                            ),
                        )
                    }
                }
            } else {
                emptyMap()
            }
        val flags = json.optJSONObject("flags")?.let {
            // getBoolean throws on a value it cannot read as a boolean, which fails the whole
            // config.
            buildMap { it.keys().asSequence().forEach { k -> put(k, it.getBoolean(k)) } }
        } ?: emptyMap()
        val texts =
            json.optJSONObject("texts")?.let {
                buildMap { it.keys().asSequence().forEach { k -> put(k, it.getString(k)) } }
            } ?: emptyMap()
        // version is required; supportEmail is kept only when it contains '@'.
        return RemoteConfigPayload(
            version = json.getLong("version"),
            notice = notice,
            flags = flags,
            texts = texts,
            supportEmail = json.optString("supportEmail").takeIf { '@' in it },
            geo = geo,
        )
    }

    /** Обновить конфиг с API: GET, проверить подпись, сохранить на диск */
    @Throws(IOException::class)
    suspend fun fetch(context: Context) {
        // Loads the disk cache into state first, so the version comparison below cannot let an
        // older server response replace a newer cached one.
        loadCachedConfig(context)
        val envelope = try {
            // A 404 ends fetch quietly without the rule sync; other API errors propagate to the
            // caller.
            AccelApi.requestJson(context, null, "/v1/app/config", null, "GET")
        } catch (e: ApiException) {
            // 404 молча игнорируем
            if (e.code != 404) throw e
            return
        }
        // The envelope goes to disk only when accepted, so the cache file always holds one that
        // passed verification.
        if (verifyAndStore(envelope, minVersion = _configState.value.version)) {
            val dir = File(context.filesDir, "api")
            dir.mkdirs()

            // Writing to a temp file and then renaming avoids leaving a half-written cache; if the
            // rename fails, the temp file is deleted and the previous file stays.
            val tmp = File(dir, "remote-config.json.tmp")

            tmp.writeText(envelope.toString())
            if (!tmp.renameTo(File(dir, "remote-config.json"))) tmp.delete()
        }
        // Runs RemoteRuleSync on Dispatchers.IO whether or not the fetched envelope was accepted.
        withContext(Dispatchers.IO, RemoteRuleSync(context, null, 3) as suspend CoroutineScope.() -> Unit)
    }
}

/*
 * Gets and caches access tokens for the API and sends authenticated JSON requests with them.
 * getAccessToken holds a shared mutex while it does three things: it reuses the stored token, or
 * refreshes it or registers the device, and then stores the new session. sendAuthenticated gets a
 * token, sends the request and retries once on 401 with a forced refresh. The device id and a
 * random secret are created once and kept in the preferences store. A flag that records a
 * successful registration decides whether the stored refresh token may be used.
 */
package unnamed

import android.content.Context
import android.provider.Settings
import android.util.Base64
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import java.util.regex.Pattern

object AuthRepository {
    val DEVICE_ID_KEY = stringPreferencesKey("device_id")
    val SECRET_KEY = stringPreferencesKey("secret")
    @JvmField val USER_ID_KEY = stringPreferencesKey("user_id")
    @JvmField val ACCESS_KEY = stringPreferencesKey("access")
    @JvmField val ACCESS_EXP_KEY = longPreferencesKey("access_exp")
    @JvmField val REFRESH_KEY = stringPreferencesKey("refresh")
    val DEVICE_KEY_SENT_KEY = booleanPreferencesKey("device_key_sent")
    /**
     * Guards token renewal and session writes. A kotlinx Mutex is not reentrant, so code holding
     * it must never call getAccessToken or sendAuthenticated.
     */
    val mutex = Mutex()

    @JvmStatic
    suspend fun getJson(context: Context, path: String): JSONObject = sendAuthenticated(context, "GET", path, null)

    suspend fun getAccessToken(context: Context, forceRefresh: Boolean): String = mutex.withLock {
        // This check fails with code 0 before the store is read, so a failed check never leads to
        // refresh or registration.
        if (!IntegrityCheck.isIntact(context)) throw ApiException("tampered", 0)
        val appContext = context.applicationContext
        val prefs = appContext.authStore.data.first()
        // Example: an expiry 90 s away is 30 s past the 60 s margin, so the token is reused, while
        // one 50 s away is replaced. A missing expiry reads as 0 and always forces renewal.
        val cachedAccessToken = prefs[ACCESS_KEY]
        // Reuse the cached token while it stays valid for at least another minute.
        if (!forceRefresh && cachedAccessToken != null && (prefs[ACCESS_EXP_KEY] ?: 0L) - 60_000 > System.currentTimeMillis()) {
            return@withLock cachedAccessToken
        }

        // The refresh token is only used once the device key has been sent.
        val refreshToken = prefs[REFRESH_KEY]?.takeIf { prefs[DEVICE_KEY_SENT_KEY] == true }
        // A null refresh token goes straight to device registration.
        val session = refreshTokenIfPresentOrRegister(context, refreshToken)
        // The session is saved before the lock is released. Callers queued on the mutex then read
        // the new token and don't renew it again.
        saveSession(context, session)
        session.getString("accessToken")
    }

    // Falls back to registering the device when there is no usable refresh token or the server rejects it.
    private suspend fun refreshTokenIfPresentOrRegister(context: Context, refreshToken: String?): JSONObject =
        refreshToken?.let { token ->
            runCatching {
                AccelApi.requestJson(context, null, "/v1/auth/refresh", JSONObject().put("refreshToken", token), "POST")
            }.getOrElse {
                // Only a 401 falls back to registration. Every other failure propagates out of
                // getAccessToken.
                if (it is ApiException && it.code == 401) null else throw it
            }
        } ?: registerDevice(context)

    suspend fun registerDevice(context: Context): JSONObject {
        val appContext = context.applicationContext
        var prefs = appContext.authStore.data.first()
        // Both values are regenerated if either is missing. Example: 32 random bytes encode to 43
        // URL-safe characters with no padding.
        if (prefs[DEVICE_ID_KEY] == null || prefs[SECRET_KEY] == null) {
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val secret = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            prefs = appContext.authStore.edit { it[SECRET_KEY] = secret; it[DEVICE_ID_KEY] = UUID.randomUUID().toString() }
        }
        val body = JSONObject()
            .put("deviceId", prefs[DEVICE_ID_KEY])
            .put("secret", prefs[SECRET_KEY])
        // The body gets deviceKey only when ANDROID_ID is 8 to 64 hex digits. Otherwise the key is
        // left out.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { Pattern.compile("^[0-9a-fA-F]{8,64}$").matcher(it).matches() }
            ?.let { body.put("deviceKey", it) }
        // The flag is written only after the request succeeds, whether or not deviceKey was sent.
        // A thrown error leaves it unchanged.
        return AccelApi.requestJson(context, null, "/v1/auth/device", body, "POST").also {
            appContext.authStore.edit { flags -> flags[DEVICE_KEY_SENT_KEY] = true }
        }
    }

    // Retries once with a forced token refresh when the server answers 401.
    suspend fun sendAuthenticated(context: Context, method: String, path: String, body: JSONObject?): JSONObject {
        val token = getAccessToken(context, false)
        return try {
            AccelApi.requestJson(context, token, path, body, method)
        } catch (e: ApiException) {
            if (e.code != 401) throw e
            // The forced refresh bypasses the cache. A second failure, including another 401,
            // propagates to the caller.
            AccelApi.requestJson(context, getAccessToken(context, true), path, body, method)
        }
    }

    suspend fun saveSession(context: Context, session: JSONObject) {
        // All writes happen in one DataStore edit transaction, so readers see either the whole old
        // session or the whole new one.
        context.applicationContext.authStore.edit(RemoteRuleSync(session, null, 0) as suspend (MutablePreferences) -> Unit)
    }

    suspend fun sendEmailCode(context: Context, email: String) {
        val body = JSONObject().put("email", email)
        sendAuthenticated(context, "POST", "/v1/auth/email/code", body)
    }

    suspend fun verifyEmailCode(context: Context, email: String, code: String): VerifyResult {
        val body = JSONObject().put("email", email).put("code", code)
        val session = sendAuthenticated(context, "POST", "/v1/auth/email/verify", body)
        // saveSession does not lock on its own, so the lock is taken here. sendAuthenticated has
        // already released the mutex, so this does not deadlock.
        mutex.withLock { saveSession(context = context, session = session) }
        // A missing trialBonus defaults to true, and a missing recovered defaults to false.
        return VerifyResult(recovered = session.optBoolean("recovered"), trialBonus = session.optBoolean("trialBonus", true))
    }
}

/*
 * Calls AccelApi.requestJson directly. It checks how error answers from StandInServer become
 * ApiException values with user-facing messages, and how the client moves off a stored base URL
 * that fails or is no longer listed. The failover test puts an extra base at the front of
 * apiBaseUrls, so tearDown removes it together with the raised minimum version.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var ctx: Context
    /**
     * A base the client is expected to fail on, added only for the failover test.
     */
    private val down = "https://down.service.example"

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @After
    fun tearDown() {
        StandInServer.minVersionCode = 0
        (AccelApi.apiBaseUrls as MutableList<String>).remove(down)
    }

    /**
     * Returns the ApiException that block throws and fails the test if block returns normally; the
     * final throw only satisfies the return type, because fail already throws.
     */
    private suspend fun apiException(block: suspend () -> Unit): ApiException {
        try {
            block()
        } catch (e: ApiException) {
            return e
        }
        fail("no ApiException")
        throw AssertionError()
    }

    @Test
    fun errorAnswersBecomeApiExceptions() = runBlocking {
        // A token the server does not know gives the unauthorized key, shown as a generic
        // unavailable message with status 401.
        val unauthorized = apiException { AccelApi.requestJson(ctx, "no-such-token", "/v1/invite", null, "GET") }
        assertEquals("unauthorized", unauthorized.key)
        assertEquals("服务暂时不可用（401）", unauthorized.getUserMessage())
        // The server reads the app's version code from the request.
        StandInServer.minVersionCode = 19
        val old = apiException { AccelApi.requestJson(ctx, null, "/v1/plans", null, "GET") }
        assertEquals(426, old.code)
        assertEquals("当前版本过旧，请更新到最新版本后再使用", old.getUserMessage())
    }

    @Test
    fun failsOverToAReachableBase() = runBlocking {
        // single() also checks that the default list holds exactly one base before the test adds
        // its own.
        val api = AccelApi.apiBaseUrls.single()
        (AccelApi.apiBaseUrls as MutableList<String>).add(0, down)
        ctx.settingsStore.edit { it[AccelApi.baseKey] = down }
        // The request starts from the stored base, fails there and succeeds on the listed one,
        // which then replaces the stored base.
        assertTrue(AccelApi.requestJson(ctx, null, "/v1/plans", null, "GET").has("plans"))
        assertEquals(api, ctx.settingsStore.data.first()[AccelApi.baseKey])
        // A stored base that is no longer listed is not used.
        ctx.settingsStore.edit { it[AccelApi.baseKey] = "https://old.service.example" }
        assertTrue(AccelApi.requestJson(ctx, null, "/v1/plans", null, "GET").has("plans"))
        assertEquals(api, ctx.settingsStore.data.first()[AccelApi.baseKey])
    }
}

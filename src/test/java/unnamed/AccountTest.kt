/*
 * Runs AuthRepository and ApiService against StandInServer. Each test starts from
 * ApiTestSupport.freshApp, which resets the server, clears the stores and signs the package with
 * the release certificate. Tests read the stored credentials through auth() and compare them with
 * the server's user and token tables. tearDown puts back the access token lifetime that
 * registersDeviceAndReusesToken lowers, so later tests get full-length sessions.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @After
    fun tearDown() {
        StandInServer.accessTtlSeconds = 3600
    }

    /**
     * Blocks on the first emission of the auth store, so each call sees what the repository has
     * written by then.
     */
    private fun auth() = runBlocking { ctx.authStore.data.first() }

    @Test
    fun registersDeviceAndReusesToken() = runBlocking {
        // The first call registers the device, and the token and device id it gets are written to
        // the auth store.
        val token = AuthRepository.getAccessToken(ctx, false)
        val prefs = auth()
        assertEquals(token, prefs[AuthRepository.ACCESS_KEY])
        assertNotNull(prefs[AuthRepository.DEVICE_ID_KEY])
        // Exactly one account exists; a second registration would show here as two users.
        assertEquals(1, StandInServer.users().size)
        // Asking again without forcing returns the stored token instead of registering or
        // refreshing.
        assertEquals(token, AuthRepository.getAccessToken(ctx, false))
        // A session with less than a minute left is refreshed, for the same account.
        StandInServer.accessTtlSeconds = 30
        // With a 30-second lifetime this new token is already inside the one-minute window, so the
        // next ordinary call must refresh again and return a different token.
        val short = AuthRepository.getAccessToken(ctx, true)
        assertNotEquals(short, AuthRepository.getAccessToken(ctx, false))
        // The refreshed session still belongs to the user id stored at registration.
        assertEquals(prefs[AuthRepository.USER_ID_KEY], auth()[AuthRepository.USER_ID_KEY])
    }

    @Test
    fun unauthorizedAnswersRefreshOrRegisterAgain() = runBlocking {
        AuthRepository.getAccessToken(ctx, false)
        // Kept so the test can check that neither recovery path below switches accounts.
        val user = auth()[AuthRepository.USER_ID_KEY]
        // The server forgot the access token: one forced refresh, then the call goes through.
        StandInServer.accessTokens().clear()
        assertTrue(AuthRepository.getJson(ctx, "/v1/invite").has("code"))
        // The refresh token is refused too: the device registers again and keeps its account.
        StandInServer.accessTokens().clear()
        StandInServer.refreshTokens().clear()
        // With both token tables empty the call still succeeds, and the assertions after it show
        // that the new registration reused the account instead of creating a second one.
        assertTrue(AuthRepository.getJson(ctx, "/v1/invite").has("code"))
        assertEquals(user, auth()[AuthRepository.USER_ID_KEY])
        assertEquals(1, StandInServer.users().size)
    }

    @Test
    fun otherOrNoCertificateIsTampered() = runBlocking {
        // Tries a certificate other than the release one and then no certificate at all; each must
        // fail the same way.
        for (cert in listOf(byteArrayOf(1, 2, 3), null)) {
            ApiTestSupport.sign(ctx, cert)
            try {
                AuthRepository.getAccessToken(ctx, false)
                fail()
            } catch (e: ApiException) {
                assertEquals("tampered", e.key)
                assertEquals(0, e.code)
            }
        }
        // Neither failed attempt may leave a registered user on the server.
        assertTrue(StandInServer.users().isEmpty())
    }

    @Test
    fun bindsAndRecoversByEmail() = runBlocking {
        AuthRepository.sendEmailCode(ctx, "ann@example.com")
        // The code is read from the server's record of the last code sent to that address.
        val bound = AuthRepository.verifyEmailCode(ctx, "ann@example.com", StandInServer.lastEmailCode("ann@example.com"))
        // First binding on this account: it is not a recovery, and it earns the trial bonus.
        assertEquals(VerifyResult(recovered = false, trialBonus = true), bound)
        val owner = auth()[AuthRepository.USER_ID_KEY]
        // A new device recovers the account that owns the address.
        ApiTestSupport.freshAuth(ctx)
        AuthRepository.sendEmailCode(ctx, "ann@example.com")
        try {
            // A wrong code must give the wrong-or-expired message and still leave the real code
            // usable for the attempt that follows.
            AuthRepository.verifyEmailCode(ctx, "ann@example.com", "000000x")
            fail()
        } catch (e: ApiException) {
            assertEquals("验证码错误或已过期", e.getUserMessage())
        }
        val recovered = AuthRepository.verifyEmailCode(ctx, "ann@example.com", StandInServer.lastEmailCode("ann@example.com"))
        // Recovering an existing account grants no second trial bonus.
        assertEquals(VerifyResult(recovered = true, trialBonus = false), recovered)
        // After recovery the device holds the original owner's user id and a non-empty access
        // token.
        assertEquals(owner, auth()[AuthRepository.USER_ID_KEY])
        assertFalse(auth()[AuthRepository.ACCESS_KEY].isNullOrEmpty())
    }

    @Test
    fun invitesAFriend() = runBlocking {
        val mine = ApiService.createInvite(ctx)
        // A new account has not entered anyone's code yet, so it may still redeem one.
        assertTrue(mine.canRedeem)
        // Another device enters the code, pasted with spaces around it.
        ApiTestSupport.freshAuth(ctx)
        // The code is sent with a leading space and a trailing newline and must still match.
        val theirs = ApiService.redeemInvite(ctx, " ${mine.code}\n")
        // After redeeming, the account is linked to its inviter, has a bonus pending and may not
        // redeem again.
        assertTrue(theirs.invitedBy && theirs.pendingBonus && !theirs.canRedeem)
        try {
            // This account has already redeemed, yet the self-invite message is the one shown, so
            // its own code is refused for that reason.
            ApiService.redeemInvite(ctx, theirs.code)
            fail()
        } catch (e: ApiException) {
            assertEquals("不能填写自己的邀请码（包括同一台手机上的其他账号）", e.getUserMessage())
        }
    }
}

/*
 * Robolectric tests of what MainActivity does at launch: the settings rows once the account loads,
 * a remote notice dialog that shows once and is then remembered, and the connect extra leading
 * through VPN consent to a service start. Each test starts from ApiTestSupport.freshApp, and
 * tearDown finishes what UiTestSupport launched.
 */
package app.accel

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import unnamed.ApiTestSupport
import unnamed.UiTestSupport
import unnamed.UiTestSupport.click
import unnamed.UiTestSupport.launch
import unnamed.UiTestSupport.dialog
import unnamed.UiTestSupport.dialogRoot
import unnamed.UiTestSupport.texts
import unnamed.UiTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @After
    fun tearDown() = UiTestSupport.finish()

    @Test
    fun startsOnTheSettingsScreen() {
        val root = launch().window.decorView
        // The account row: loaded from the backend, no plan yet.
        waitFor("account") { "\u65e0\u5957\u9910" in texts(root) }
        val shown = texts(root)
        for (row in listOf("\u8bbe\u7f6e", "\u8d2d\u4e70\u5957\u9910", "\u9080\u8bf7\u597d\u53cb", "\u5728\u82f9\u679c\u8bbe\u5907\u4e0a\u4f7f\u7528",
                "\u90ae\u7bb1", "\u5206\u5e94\u7528\u4ee3\u7406", "\u5173\u95ed\uff1a\u6240\u6709\u5e94\u7528\u8d70\u52a0\u901f",
                "\u59cb\u7ec8\u5f00\u542f\u7684 VPN", "\u9690\u79c1\u653f\u7b56", "\u5f00\u6e90\u8bb8\u53ef\u8bc1")) {
            assertTrue("$row in $shown", row in shown)
        }
        assertTrue(shown.any { it.startsWith("\u7248\u672c 0.5.8 \u00b7 Xray ") })
        // No support address without a config.
        assertFalse("\u8054\u7cfb\u5ba2\u670d" in shown)
    }

    @Test
    fun showsTheRemoteNoticeUntilItIsSeen() {
        // Inside withConfig the backend serves a config, which here brings the notice dialog.
        ApiTestSupport.withConfig(ctx) {
            val activity = launch()
            waitFor("notice") { dialog() != null }
            assertTrue("Stand-in notice" in texts(dialogRoot()))
            // Confirming the dialog records the notice id, which is checked next in preferences.
            click(dialogRoot(), "知道了")
            waitFor("dismissed") { dialog() == null }
            assertEquals("notice-2027-01", activity.preferences.value.getString("seen_id", null))
            // With the config's support address the contact row shows.
            assertTrue("\u8054\u7cfb\u5ba2\u670d" in texts(activity.window.decorView))
            // A second launch with the same preferences must show no dialog; waiting for the
            // settings row first keeps assertNull from passing before the screen is up.
            val again = launch().window.decorView
            waitFor("second start") { "\u8bbe\u7f6e" in texts(again) }
            assertNull(dialog())
        }
    }

    @Test
    fun connectExtraAsksForConsentThenStartsTheTunnel() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result means consent is still needed, so the activity must launch
        // this intent.
        ShadowVpnService.setPrepareResult(consent)
        val activity = launch(Intent().putExtra("app.accel.CONNECT", true))
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, asked.intent)
        // The extra is consumed: it is gone from the activity's intent after launch.
        assertFalse(activity.intent.hasExtra("app.accel.CONNECT"))
        // Granting consent with RESULT_OK is what makes the activity start the VPN service with
        // START.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("app.accel.vpn.START", shadowOf(activity.application).nextStartedService.action)
    }
}

/*
 * Drives two settings flows of MainActivity through UiTestSupport. The split-proxy test installs
 * three packages in Robolectric's package manager, picks a mode and one app on screen, and reads
 * the result back from AppPolicy.settingsFlow. The email test goes through the binding dialog with
 * a code read from StandInServer. Rows are found by exact text, so any change to a label on screen
 * breaks these lookups.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.EditText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer
import unnamed.UiTestSupport.click
import unnamed.UiTestSupport.launch
import unnamed.UiTestSupport.dialog
import unnamed.UiTestSupport.dialogRoot
import unnamed.UiTestSupport.texts
import unnamed.UiTestSupport.views
import unnamed.UiTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
    }

    @After
    fun tearDown() = UiTestSupport.finish()

    /**
     * Registers a package with a fixed label and the given flags; FLAG_SYSTEM marks the one the
     * screen should treat as a system app.
     */
    private fun install(pkg: String, label: String, flags: Int) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
    })

    @Test
    fun splitProxyStoresTheModeAndTheTickedApps() {
        install("com.example.notes", "Notes", 0)
        install("com.example.maps", "Maps", 0)
        install("com.example.systemtool", "System Tool", ApplicationInfo.FLAG_SYSTEM)
        val activity = launch()
        val root = activity.window.decorView
        waitFor("settings") { "\u5206\u5e94\u7528\u4ee3\u7406" in texts(root) }
        click(root, "\u5206\u5e94\u7528\u4ee3\u7406")
        waitFor("mode rows") { "\u4ec5\u9009\u4e2d\u7684\u5e94\u7528\u8d70\u52a0\u901f" in texts(root) }
        // This row opens the app list, and the stored mode checked below shows that it selects
        // ONLY_SELECTED.
        click(root, "\u4ec5\u9009\u4e2d\u7684\u5e94\u7528\u8d70\u52a0\u901f")
        waitFor("app list") { "Maps" in texts(root) }
        // System apps stay hidden until asked for.
        assertFalse("System Tool" in texts(root))
        // Notes stays in the list although its label starts with a capital N, so the filter is not
        // a case-sensitive match on the label alone; Maps is dropped.
        views(root).filterIsInstance<EditText>().single().setText("not")
        waitFor("search") { "Maps" !in texts(root) }
        click(root, "Notes")
        // The tick is saved asynchronously, so the store is polled until it holds just the Notes
        // package.
        waitFor("ticked") { runBlocking { AppPolicy.settingsFlow(ctx).first() }.perAppPackages == setOf("com.example.notes") }
        assertEquals(PerAppMode.ONLY_SELECTED, runBlocking { AppPolicy.settingsFlow(ctx).first() }.perAppMode)
        // Back returns to the settings screen, which counts the selection.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("settings again") { "\u4ec5 1 \u4e2a\u9009\u4e2d\u5e94\u7528\u8d70\u52a0\u901f" in texts(root) }
    }

    @Test
    fun emailDialogSendsAndVerifiesACode() {
        val root = launch().window.decorView
        waitFor("account") { "\u65e0\u5957\u9910" in texts(root) }
        click(root, "\u90ae\u7bb1")
        waitFor("dialog") { dialog() != null }
        // Looks the dialog's text fields up again on each call, because the code field appears
        // only after a code is sent.
        fun field(i: Int) = views(dialogRoot()).filterIsInstance<EditText>()[i]
        field(0).setText("not-an-address")
        click(dialogRoot(), "发送验证码")
        // The server's bad_request, in the app's words.
        waitFor("error") { "输入格式不正确" in texts(dialogRoot()) }
        field(0).setText("user@example.org")
        click(dialogRoot(), "发送验证码")
        // A second field, for the code, appears once sending succeeds.
        waitFor("code field") { views(dialogRoot()).filterIsInstance<EditText>().size == 2 }
        field(1).setText(StandInServer.lastEmailCode("user@example.org"))
        click(dialogRoot(), "验证")
        // A successful verify closes the dialog, and the settings row then shows the bound
        // address.
        waitFor("closed") { dialog() == null }
        waitFor("bound") { texts(root).any { it.startsWith("\u5df2\u7ed1\u5b9a user@example.org") } }
        // The server's user table confirms that the address was bound on its side.
        assertTrue(StandInServer.users().values.any { it.email == "user@example.org" })
    }
}

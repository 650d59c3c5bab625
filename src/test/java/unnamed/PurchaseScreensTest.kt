/*
 * Drives the purchase screens of MainActivity through UiTestSupport. setUp resets the server and
 * stores, launches the activity and opens the purchase row from settings; each test then works on
 * the decor view's texts and clickable views. order() is the shared path to a payment page: it
 * waits for the network list, creates an order, waits for the payment address and returns the
 * single order the server holds. tearDown calls UiTestSupport.finish so each test's activity and
 * coroutines end before the next test starts.
 */
package unnamed

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StandInServer
import unnamed.UiTestSupport.click
import unnamed.UiTestSupport.launch
import unnamed.UiTestSupport.texts
import unnamed.UiTestSupport.views
import unnamed.UiTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class PurchaseScreensTest {
    private lateinit var root: View

    @Before
    fun setUp() {
        ApiTestSupport.freshApp()
        root = launch().window.decorView
        // The row reads "续费" while an earlier test's paid plan is still the shown account.
        waitFor("settings") { texts(root).any { it == "购买套餐" || it == "续费" } }
        // Either label opens the same screen, so the first one found is clicked.
        click(root, texts(root).first { it == "购买套餐" || it == "续费" })
    }

    @After
    fun tearDown() = UiTestSupport.finish()

    private fun order(): StandInServer.Order {
        waitFor("networks") { "BNB Smart Chain" in texts(root) }
        click(root, "创建订单")
        waitFor("payment") { "收款地址" in texts(root) }
        // freshApp reset the server, so single() holds only if this test created exactly one
        // order.
        return StandInServer.orders().values.single()
    }

    @Test
    fun listsPlansAndNetworks() {
        waitFor("networks") { "TRON" in texts(root) }
        val shown = texts(root)
        // On failure the message lists every shown text; the leading spaces and price strings must
        // match the screen's formatting exactly.
        assertTrue("$shown", shown.containsAll(listOf("Monthly", "Quarterly", "  8.7 折", "约 4.33 U / 月", "USDT", "USDC", "手续费很低")))
        // USDT networks in supportedChains order, each with its fee note.
        assertEquals(listOf("BNB Smart Chain", "Polygon", "Solana", "TRON"), shown.filter { it in setOf("BNB Smart Chain", "Polygon", "Solana", "TRON") })
        // Switching to USDC removes TRON from the list, so TRON is offered under USDT but not
        // under USDC.
        click(root, "USDC")
        waitFor("USDC networks") { "TRON" !in texts(root) }
    }

    @Test
    fun createsAnOrderAndShowsItsPaymentWithQr() {
        val order = order()
        // No network was picked, so the order is created on the default chain, bsc.
        assertEquals("bsc", order.chain)
        assertTrue(texts(root).containsAll(listOf(order.amount, order.address, "BNB Smart Chain 上的 USDT")))
        // The payment page has exactly one image, the QR code, drawn as a bitmap.
        val bitmap = views(root).filterIsInstance<ImageView>().single().drawable.let { (it as android.graphics.drawable.BitmapDrawable).bitmap }
        // Decoding the QR code must give back the order's address.
        assertEquals(order.address, decode(bitmap))
    }

    @Test
    fun copiesTheAddress() {
        val order = order()
        click(root, "复制地址")
        // The system clipboard holds the copied address as its first item.
        val clip = root.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(order.address, clip.getItemAt(0).text)
    }

    @Test
    fun shortHashKeepsSubmitOffAndAClaimShowsItsError() {
        val order = order()
        val field = views(root).filterIsInstance<EditText>().single()
        // The prefix 0x plus 64 hex digits turns submit on; the 61-digit value, 63 characters in
        // all, must turn it off again.
        field.setText("0x" + "a".repeat(64))
        waitFor("enabled") { submit().isEnabled }
        field.setText("0x" + "a".repeat(61))
        waitFor("disabled") { !submit().isEnabled }
        field.setText("0x" + "a".repeat(64))
        waitFor("enabled") { submit().isEnabled }
        // The server finds no transfer for this made-up hash, so the screen shows its error and
        // the order stays pending.
        submit().performClick()
        waitFor("claim error") { texts(root).any { it.startsWith("没有找到这笔转账") } }
        assertEquals("pending", StandInServer.orders()[order.id]!!.status)
    }

    @Test
    fun pollingReachesPaid() {
        val order = order()
        // Marking the order paid on the server lets the screen's next poll see it.
        StandInServer.orders()[order.id]!!.status = "paid"
        // Runs the main looper with the clock moved on 5 seconds, so the polling delay passes.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        waitFor("paid") { "已到账" in texts(root) }
        // onPaid refreshed the account summary that settings shows.
        waitFor("account") { AccountRepository.state.value?.planName == "Monthly" }
        // The back arrow returns to settings, which now shows the name of the plan just bought.
        click(root, "←")
        waitFor("settings") { "Monthly" in texts(root) }
    }

    /**
     * The submit control is the clickable view whose only text is the submit label, so its enabled
     * state can be read.
     */
    private fun submit() = views(root).first { v -> v.hasOnClickListeners() && texts(v) == listOf("提交") }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source, binarizes it and returns the text
     * that ZXing's QR reader finds.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}

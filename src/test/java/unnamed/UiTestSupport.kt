package unnamed

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.accel.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Finding, clicking and waiting on the views the stand-in composer made. */
object UiTestSupport {
    private val started = ArrayList<ActivityController<MainActivity>>()

    fun launch(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { started.add(it) }.setup().get()

    /**
     * Destroys the started activities and runs the main looper until their coroutines have ended
     * and no app lock is held: the queue is dropped after a test, and a coroutine left waiting on
     * it would hold its lock for good.
     */
    fun finish() {
        val jobs = started.flatMap { c -> views(c.get().window.decorView).filterIsInstance<ComposeHostView>().mapNotNull { it.composer?.job } }
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        waitFor("app work to end") {
            jobs.all { it.isCompleted } && !AuthRepository.mutex.isLocked && !AccelApi.mutex.isLocked &&
                AccelUpdater.downloadJob?.isActive != true
        }
    }

    /** Runs the main looper until [done] holds (background work posts back to it). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun find(root: View, text: String) = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /** Clicks the nearest clickable view holding [text]. */
    fun click(root: View, text: String) {
        var v: View? = find(root, text) ?: error("no \"$text\" in ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogRoot(): View = dialog()!!.window!!.decorView
}

/*
 * Exercises AccelUpdater and AppPolicy.fetchLatestRelease against StandInServer's releases. It
 * covers picking the APK for the device's ABIs, downloading and verifying it, handing it to the
 * package installer, and turning installer results sent to UpdateResultReceiver into InstallState
 * values. Tests follow the shared installState flow, and awaitOutcome runs the main looper until
 * the state leaves Idle and Installing. setUp and tearDown reset that state, apkFile and the
 * download job, because they live on AccelUpdater from test to test.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import app.accel.UpdateResultReceiver
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = ApiTestSupport.freshApp()
        // Clears whatever updater state an earlier test left behind.
        AccelUpdater._installState.value = IdleState
        AccelUpdater.apkFile = null
    }

    /**
     * The install wait (60 s on the main looper, whose queue is dropped after a test) must not outlive
     * the test, and Robolectric keeps the install permission for the next test.
     */
    @After
    fun tearDown() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        // Cancelling the download and then idling the looper lets its pending work end before the
        // state is reset.
        AccelUpdater.downloadJob?.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        AccelUpdater._installState.value = IdleState
    }

    /**
     * Asks for a release newer than the given version code; null means there is none.
     */
    private fun latest(versionCode: Int) = runBlocking { AppPolicy.fetchLatestRelease(ctx, versionCode) }

    /** Runs the main looper until the update has an outcome. */
    private fun awaitOutcome(): InstallState {
        // Gives up after 500 rounds of 20 ms, about 10 seconds, and returns whatever state is
        // current.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = AccelUpdater.installState.value
            if (state != IdleState && state != InstallingState) return state
            Thread.sleep(20)
        }
        return AccelUpdater.installState.value
    }

    @Test
    fun offersOnlyANewerReleaseForThisAbi() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        // Both ABIs are supported, and the arm64-v8a build is the one offered.
        val arm64 = latest(18)!!
        assertEquals(19, arm64.versionCode)
        assertTrue(arm64.url.endsWith("-arm64-v8a.apk") && arm64.sha256!!.length == 64 && arm64.size > 0)
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        // With only x86_64 supported, the armeabi-v7a build is still offered.
        assertTrue(latest(18)!!.url.endsWith("-armeabi-v7a.apk"))
        // 19 is the latest version, so a device already on 19 is offered nothing.
        assertNull(latest(19))
    }

    @Test
    fun downloadsAndInstallsTheRelease() {
        // With install permission granted, the download goes on to an install session.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        AccelUpdater.startUpdate(ctx, latest(18)!!)
        // Robolectric's installer answers a commit without a status; the system's answer is sent here.
        awaitOutcome()
        // The updater opened exactly one session, and its id is also the request code of the
        // result PendingIntent.
        val session = ctx.packageManager.packageInstaller.allSessions.single()
        // FLAG_NO_CREATE only returns an existing intent, so this finds the one the updater
        // registered for this session.
        val result = PendingIntent.getBroadcast(ctx, session.sessionId, Intent(ctx, UpdateResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        result.send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertSame(InstalledState, awaitOutcome())
        // The verified APK is kept in the update folder under the release's file name.
        assertTrue(File(ctx.filesDir, "update/LarkRelay-1.9.0.apk").isFile)
    }

    @Test
    fun refusesACorruptDownloadAndWaitsForInstallPermission() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        // The altered hash makes verification fail, and the download is then deleted, leaving the
        // update folder empty.
        AccelUpdater.startUpdate(ctx, latest(18)!!.copy(sha256 = "0".repeat(64)))
        assertEquals(UpdateError("安装包校验失败，请重试"), awaitOutcome())
        assertTrue(File(ctx.filesDir, "update").list()!!.isEmpty())
        // reset clears the error so that a new update can start.
        AccelUpdater.reset()
        AccelUpdater.startUpdate(ctx, latest(18)!!)
        // Without install permission the update stops at InstallPermissionState instead of
        // reaching an outcome from the installer.
        assertSame(InstallPermissionState, awaitOutcome())
    }

    @Test
    fun aReplacedUpdateLeavesNoErrorBehind() {
        // Two mirrors that accept and never answer: the first try is replaced while it waits, then its
        // connection drops while the second still downloads.
        val host = InetAddress.getByName("downloads.example")
        // Port 0 lets the system choose a free port; the sockets never accept, so connections
        // queue in the backlog of 50 and no bytes come back.
        ServerSocket(0, 50, host).use { first -> ServerSocket(0, 50, host).use { second ->
            AccelUpdater.startUpdate(ctx, latest(18)!!.copy(url = "https://downloads.example:${first.localPort}/app.apk"))
            val replaced = AccelUpdater.downloadJob!!
            // Idling lets the first download start before it is replaced.
            shadowOf(Looper.getMainLooper()).idle()
            AccelUpdater.startUpdate(ctx, latest(18)!!.copy(url = "https://downloads.example:${second.localPort}/app.apk"))
            // Closing the first socket drops its connection while the replaced job is still
            // waiting on it.
            first.close()
            // Waits up to about 10 seconds for the replaced job to end, idling the looper so its
            // completion can run.
            repeat(500) { if (!replaced.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
            // The replaced job's failure must not overwrite the state of the update that replaced
            // it.
            assertSame(IdleState, AccelUpdater.installState.value)
        } }
    }

    @Test
    fun installerStatusesBecomeMessages() {
        // Feeds a result straight to the receiver, as the system would, and returns the state it
        // set.
        fun send(status: Int, confirm: Intent? = null): InstallState {
            val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            confirm?.let { result.putExtra(Intent.EXTRA_INTENT, it) }
            UpdateResultReceiver().onReceive(ctx, result)
            return AccelUpdater.installState.value
        }
        // The failure message carries the status number, which is 1 for STATUS_FAILURE.
        assertEquals(UpdateError("安装失败（1），请用浏览器下载"), send(PackageInstaller.STATUS_FAILURE))
        // A pending user action with no confirm intent cannot open the installer, so it is
        // reported as an error.
        assertEquals(UpdateError("无法打开系统安装界面，请用浏览器下载"), send(PackageInstaller.STATUS_PENDING_USER_ACTION))
        // The system asks the user to confirm: the installer screen opens and can be reopened.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // With a confirm intent the state becomes AwaitingConfirm. The same intent is kept in
        // installIntent so the screen can be reopened, and an activity with its action is started.
        assertSame(AwaitingConfirm, send(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm))
        assertSame(confirm, AccelUpdater.installIntent)
        assertEquals(confirm.action, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }
}

/*
 * Self-update steps: DownloadAction fetches a release APK into the app's files and verifies it,
 * then InstallAction streams the returned File into a PackageInstaller session and commits it. The
 * InstallState values describe the progress. A failed check surfaces as DownloadError, and a
 * network or file failure as IOException. Neither action uses the scope it is invoked with.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.accel.UpdateResultReceiver
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope

/** Steps of a self-update, published through AccelUpdater._installState. */
sealed interface InstallState
object IdleState : InstallState
object InstallPermissionState : InstallState
object InstallingState : InstallState
/** The system installer waits for the user (AccelUpdater.installIntent reopens it). */
object AwaitingConfirm : InstallState
object InstalledState : InstallState
data class UpdateError(val message: String) : InstallState

/**
 * Thrown only after a failed size or hash check, once the downloaded file has been deleted.
 */
class DownloadError(message: String) : Exception(message)

/** Downloads the release into the app's files; size and SHA-256 are checked when the release gives them. */
class DownloadAction(private val version: ReleaseInfo, private val context: Context) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        val dir = File(context.filesDir, "update").apply { mkdirs() }
        // The name is fixed, so each download truncates the same file; it gets its final name only
        // after the checks pass.
        val tmp = File(dir, "download.tmp")
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = URL(version.url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            // Reading responseCode sends the request; any status but 200, such as 206 or 404,
            // aborts before anything is written.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            // The digest sees each byte as it is copied, so hashing needs no second pass over the
            // file.
            conn.inputStream.use { input -> tmp.outputStream().use { DigestInputStream(input, digest).copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), and the result is compared
        // with the release's value as an exact string.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // Size is checked first, so a short file reports the size message even if its hash also
        // differs; a size of 0 or a null hash skips that check.
        val error = when {
            version.size > 0 && tmp.length() != version.size -> "安装包下载不完整，请重试"
            version.sha256 != null && sha != version.sha256 -> "安装包校验失败，请重试"
            else -> null
        }
        if (error != null) {
            tmp.delete()
            throw DownloadError(error)
        }
        val apk = File(dir, "LarkRelay-${version.versionName}.apk")
        if (!tmp.renameTo(apk)) throw IOException("rename failed")
        return apk
    }
}

/** Writes the APK into a PackageInstaller session; the result goes to UpdateResultReceiver. */
class InstallAction(private val context: Context, private val apk: File) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val installer = context.packageManager.packageInstaller
        // The session id doubles as the PendingIntent request code below, giving one broadcast per
        // session.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable: the installer adds the status extras.
            val result = PendingIntent.getBroadcast(context, id, Intent(context, UpdateResultReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // commit returns at once; the outcome arrives later as a broadcast, and use then
            // closes this session handle.
            session.commit(result.intentSender)
        }
    }
}

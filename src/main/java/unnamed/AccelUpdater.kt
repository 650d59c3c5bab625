/*
 * Singleton that runs one app update at a time: startUpdate launches performUpdate on a
 * main-thread scope, which reuses or downloads the APK on IO, checks install permission, starts
 * the install and then waits, publishing each step through _installState for observers of
 * installState.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 加速源更新器：下载 APK，然后安装。
 * 流程：检查缓存 → 下载/复用 → 安装权限 → 安装。
 */
object AccelUpdater {
    private const val TAG = "AccelUpdate"

    /**
     * SupervisorJob keeps the scope usable after a failed update job.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var downloadJob: Job? = null
    var apkFile: File? = null

    @JvmField val _installState = MutableStateFlow<InstallState>(IdleState)
    val installState = _installState.asStateFlow()

    @JvmField var installIntent: Intent? = null

    fun startUpdate(context: Context, version: ReleaseInfo) {
        val currentState = _installState.value
        // Once installing or installed, new requests are ignored.
        if (currentState is InstalledState || currentState == InstallingState) return

        val appContext = context.applicationContext
        // Any earlier job is cancelled, so only one update runs.
        downloadJob?.cancel()
        downloadJob = scope.launch {
            performUpdate(appContext, version)
        }
    }

    fun reset() {
        val state = _installState.value
        if (state !is InstalledState && state != InstallingState) {
            _installState.value = IdleState
        }
    }

    /**
     * 检查已下载的文件是否为目标版本 APK，有则复用，没有则下载。
     */
    suspend fun findOrDownloadApk(context: Context, version: ReleaseInfo): File {
        // Reused only when the cached file exists and its name carries the requested versionName.
        apkFile?.let { existing ->
            if (existing.exists() && existing.name == "LarkRelay-${version.versionName}.apk") return existing
        }
        return withContext(Dispatchers.IO, DownloadAction(version, context)).also { apkFile = it }
    }

    suspend fun performUpdate(context: Context, version: ReleaseInfo) {
        try {
            val apkFile = findOrDownloadApk(context, version)

            if (!context.packageManager.canRequestPackageInstalls()) {
                // Stops before installing, but the downloaded file stays cached, so a later
                // startUpdate with the same version reuses it.
                _installState.value = InstallPermissionState
                return
            }

            _installState.value = InstallingState
            withContext(Dispatchers.IO, InstallAction(context, apkFile))

            // 等待安装确认，60 秒超时
            delay(60_000)
            // Only a state change made elsewhere within the 60 seconds avoids this error.
            if (_installState.value == InstallingState) {
                _installState.value = UpdateError("安装没有完成，请重试")
            }
        } catch (e: Exception) {
            // A job cancelled by a newer startUpdate ends here, leaving the state to the new job.
            coroutineContext.ensureActive()
            Log.w(TAG, "update failed: ${e.javaClass.simpleName} ${e.message}")
            // Only a DownloadError with a message shows its own text, and every other failure
            // shows the generic network message.
            val errorMsg = e.message?.takeIf { e is DownloadError } ?: "下载失败，请检查网络后重试"
            _installState.value = UpdateError(errorMsg)
        }
    }
}

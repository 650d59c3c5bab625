package unnamed

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.accel.MainActivity
import app.accel.vpn.AccelVpnService
import kotlinx.coroutines.CancellationException

// MainActivity's own pieces: the root content, its preferences, and the activity-result callbacks.

/** The activity's preferences (the seen notice id). */
class PreferencesLoader(private val activity: MainActivity) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = activity.getSharedPreferences("main", Activity.MODE_PRIVATE)
}

/** After VPN consent, starts the tunnel. */
class VpnConsentCallback(private val activity: MainActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.startForegroundService(Intent(activity, AccelVpnService::class.java).setAction("app.accel.vpn.START"))
        }
    }
}

/** The notification-permission result: nothing to do either way. */
class NotificationPermissionCallback : ActivityResultCallback<@JvmSuppressWildcards Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {}
}

/**
 * The root content: fetches the remote config and checks for a newer release once, shows the
 * remote notice until it is seen, and shows the settings screen with its split-proxy and purchase pages.
 */
class ContentLambda(private val activity: MainActivity, kind: Byte) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        val versionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
        Effects.launched({ _ ->
            // Each check runs on its own, so a config error still lets the update check run.
            for (check in listOf<suspend () -> Unit>({ RemoteConfig.fetch(activity) },
                { AppPolicy.fetchLatestRelease(activity, versionCode.toInt())?.let { AccelUpdater.startUpdate(activity, it) } })) {
                try {
                    check()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("AccelMain", "startup check failed: $e")
                }
            }
        }, composer, Unit)
        val config = ComposeWidgets.collectState(RemoteConfig.configState, composer).value as RemoteConfigPayload
        val seen = remember(composer) { MutableValue(activity.preferences.value.getString("seen_id", null)) }
        val notice = config.notice
        if (notice != null && notice.id != seen.value && versionCode in notice.minVersionCode..notice.maxVersionCode) {
            composer.startReplaceGroup(1)
            val dismiss = SuspendTask(activity, notice, seen, 7)
            Widgets.dialog({ dismiss.invoke() }, composer) { c, _ ->
                Texts.text(notice.title, fontSize = Units.sp(18), composer = c)
                Texts.text(notice.body, composer = c)
                Widgets.button({ dismiss.invoke() }, null, true, null, null, null, null, null, { c1, _ -> Texts.text("知道了", composer = c1) }, c, 0, 0)
                c.startReplaceGroup(if (notice.link != null) 3 else 4)
                if (notice.link != null) {
                    Widgets.button({ SuspendTask(dismiss, activity, notice, 8).invoke() }, null, true, null, null, null, null, null,
                        { c1, _ -> Texts.text("查看", composer = c1) }, c, 0, 0)
                }
                c.end(false)
            }
        } else {
            composer.startReplaceGroup(2)
        }
        composer.end(false)
        val page = remember(composer) { MutableValue(0) }
        val back = { page.value = 0 }
        composer.startReplaceGroup(10 + page.value as Int)
        when (page.value) {
            1 -> appSplitScreen(back, composer, 0)
            2 -> PurchaseScreens.PurchaseContent(back, composer, 0)
            else -> settingsScreen({ page.value = 1 }, { page.value = 2 }, {}, {}, {}, composer, 0)
        }
        composer.end(false)
    }
}

/*
 * Supplies the settings and split-proxy screens with colours, an account summary fetched from
 * /v1/account into a StateFlow, loaders that fill MutableValue state off the main thread,
 * comparators and list items for the installed apps, actions that change settings or start
 * activities and the VPN service, the email-binding dialog, and restart lambdas. Many classes take
 * a kind that picks a branch inside invoke, while others ignore it. Settings changes run in
 * coroutines launched from the screen's scope, so they finish after the click handler returns.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import app.accel.vpn.AccelVpnService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant
import kotlin.coroutines.Continuation

// The settings and split-proxy screens' own pieces: data, loaders, actions and restart lambdas; the app's colours.

object Palette {
    /**
     * An ARGB value that AppColors.muted also uses, so changing it recolours the split-proxy
     * secondary text and the purchase screens' muted text alike.
     */
    @JvmField val secondaryText = 0xFF757575L
}

/** The purchase screens' theme colours (ARGB). */
object AppColors {
    @JvmField val surface = 0xFFF2F3F5L
    @JvmField val accent = 0xFF1E88E5L
    @JvmField val muted = Palette.secondaryText
    @JvmField val warning = 0xFFE65100L
    @JvmField val error = 0xFFD32F2FL
}

/** The account summary of GET /v1/account. */
data class AccountInfo(
    val planId: String?,
    val planName: String?,
    val active: Boolean,
    val email: String?,
    val trafficUsed: Long,
    val trafficTotal: Long,
    val expiresAt: Instant?,
    val resetAt: Instant?,
)

object AccountRepository {
    /**
     * Null until the first successful refresh. A failed refresh keeps the previous value, because
     * the state is assigned only after the whole object is built.
     */
    private val mutableState = MutableStateFlow<AccountInfo?>(null)
    val state: StateFlow<AccountInfo?> = mutableState.asStateFlow()

    suspend fun refresh(context: Context) {
        // Exceptions from the request are not caught here, so callers such as LoaderTask and the
        // email dialog decide how to report them.
        val json = AuthRepository.getJson(context, "/v1/account")
        // A missing key and an explicit JSON null both give null, since isNull is true for either.
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
        // The opt reads turn missing fields into false and 0, and the two dates must be ISO-8601
        // instant text or Instant.parse throws.
        mutableState.value = AccountInfo(
            planId = text("planId"),
            planName = text("planName"),
            active = json.optBoolean("active"),
            email = text("email"),
            trafficUsed = json.optLong("trafficUsed"),
            trafficTotal = json.optLong("trafficTotal"),
            expiresAt = text("expiresAt")?.let(Instant::parse),
            resetAt = text("resetAt")?.let(Instant::parse),
        )
    }
}

/** An installed app as the split-proxy list shows it. */
data class InstalledApp(val packageName: String, val label: String, val isSystem: Boolean)

/** Kind 2: loads the icon of package [target] into the produced state. Kind 9: loads the account; a failure goes into state [target]. */
class LoaderTask(private val context: Context, private val target: Any?, completion: Continuation<*>?, private val kind: Int) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) {
        // For kind 2 the invoke argument is the MutableValue that receives the icon; other kinds
        // ignore it.
        if (kind == 2) {
            (scope as MutableValue).value = withContext(Dispatchers.IO) {
                // Any failure, such as a package the package manager does not know, stores null
                // instead of a bitmap.
                runCatching {
                    val icon = context.packageManager.getApplicationIcon(target as String)
                    // Drawables without an intrinsic size report -1, and coerceAtLeast(1) keeps
                    // the bitmap at least 1x1 so createBitmap accepts it.
                    val bitmap = Bitmap.createBitmap(icon.intrinsicWidth.coerceAtLeast(1), icon.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    // The bounds must match the bitmap before drawing, otherwise the drawable
                    // paints at whatever bounds it had before.
                    icon.setBounds(0, 0, bitmap.width, bitmap.height)
                    icon.draw(Canvas(bitmap))
                    bitmap
                }.getOrNull()
            }
            return
        }
        // Every kind other than 2 takes this path.
        try {
            AccountRepository.refresh(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a screen that leaves stops the load instead of showing
            // it as an error.
            throw e
        } catch (e: Exception) {
            (target as MutableValue).value = PurchaseScreens.getErrorMessage(e)
        }
    }
}

/** Produces the installed apps. */
class AppListLoader(private val context: Context, completion: Continuation<*>?, kind: Int) : suspend (Any?) -> Unit {
    override suspend fun invoke(state: Any?) {
        (state as MutableValue).value = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            // Flag 0 asks for no extra metadata, and FLAG_SYSTEM marks the system apps. loadLabel
            // runs for each app, and that per-app work is part of what runs on Dispatchers.IO.
            pm.getInstalledApplications(0).map {
                InstalledApp(it.packageName, it.loadLabel(pm).toString(), it.flags and ApplicationInfo.FLAG_SYSTEM != 0)
            }
        }
    }
}

/** Kind 0: selected apps first. Kind 1: the order [source], then by label. */
class AppOrder(private val source: Any, private val kind: Int) : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        val x = a as InstalledApp
        val y = b as InstalledApp
        // Kind 0 reads the settings on every comparison, and false sorts before true, so a package
        // in perAppPackages compares as false against true and comes first.
        if (kind == 0) {
            val selected = ((source as MutableValue).value as AccelSettings).perAppPackages
            return compareValues(x.packageName !in selected, y.packageName !in selected)
        }
        // Kind 1 takes source as another comparator, such as a kind-0 AppOrder, and breaks its
        // ties by lowercase label, so "alpha" comes before "Beta".
        val first = (source as Comparator<Any?>).compare(a, b)
        return if (first != 0) first else compareValues(x.label.lowercase(), y.label.lowercase())
    }
}

/** The app list's items: icon, label, package and a checkbox that adds or removes the package. */
class AppListItems(private val apps: List<Any?>, private val scope: CoroutineScope, private val context: Context,
                   private val settingsState: MutableValue, kind: Int) : (Any?) -> Unit {
    override fun invoke(items: Any?) {
        for (item in apps) {
            val app = item as InstalledApp
            (items as LazyItems).item(app.packageName) { c, _ ->
                val checked = (settingsState.value as AccelSettings).perAppPackages.contains(app.packageName)
                val toggle = {
                    scope.launch {
                        AppPolicy.updateSettings(context) {
                            // A fresh LinkedHashSet keeps the stored order, appends a new package
                            // at the end and leaves the current settings object untouched.
                            val packages = LinkedHashSet(it.perAppPackages)
                            if (checked) packages.remove(app.packageName) else packages.add(app.packageName)
                            AccelSettings.copy(it, null, null, null, packages, 7)
                        }
                    }
                    Unit
                }
                val row = CommonSupport.padding(ModifierExtras.clickable(Sizing.fillWidth, true, null, toggle, 15), 16f, 8f)
                RowLayout.row(c, row) {
                    appIcon(app.packageName, c, 0)
                    Units.spacer(c, Sizing.size(ModifierRoot.empty, 12f))
                    ColumnLayout.column(c, WeightModifier(1f, true)) {
                        Texts.text(app.label, composer = c)
                        Texts.text(app.packageName, color = Palette.secondaryText, fontSize = Units.sp(12), composer = c)
                    }
                    // The checkbox and the clickable row run the same toggle.
                    Choices.checkbox(checked, { toggle() }, c)
                }
            }
        }
    }
}

/** Writes split mode [mode]; kinds 0 (row) and 1 (radio) do the same. */
class SplitModeAction(private val mode: PerAppMode, private val scope: CoroutineScope, private val context: Context, kind: Int) :
    () -> Unit {
    override fun invoke() {
        // Only writes the mode. The tunnel picks it up when CloseScreenAction sends a reload on
        // leaving the screen.
        scope.launch { AppPolicy.updateSettings(context) { AccelSettings.copy(it, null, null, mode, null, 11) } }
    }
}

/** Leaves the split-proxy screen; a running tunnel reloads to take the new app selection. */
class CloseScreenAction(private val context: Context, private val onBack: () -> Unit, kind: Int) : () -> Unit {
    override fun invoke() {
        // isRunning counts Connecting as well as Connected, so a tunnel that is still coming up is
        // also told to reload.
        if (VpnState.isRunning()) {
            context.startService(Intent(context, AccelVpnService::class.java).setAction("app.accel.vpn.RELOAD"))
        }
        // Runs at once, without waiting for the reload or for settings writes still pending.
        onBack()
    }
}

/**
 * Serves as a text field's change callback and stores the raw text. Trimming happens only where
 * the value is sent.
 */
class ValueSetter(private val state: MutableValue, kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        state.value = value
    }
}

/** Kind 20 closes the email dialog, kind 21 opens it. */
class FlagToggle(private val state: MutableValue, private val kind: Int) : () -> Unit {
    /**
     * Any kind other than 21 stores false.
     */
    override fun invoke() {
        state.value = kind == 21
    }
}

/** Kind 0: the system's VPN settings. Kind 1: the privacy page. */
class SystemPageAction(private val context: Context, private val kind: Int) : () -> Unit {
    /**
     * Any kind other than 0 opens the privacy page. startActivity throws ActivityNotFoundException
     * when nothing handles the intent.
     */
    override fun invoke() {
        context.startActivity(
            if (kind == 0) Intent(Settings.ACTION_VPN_SETTINGS)
            else Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example/privacy"))
        )
    }
}

/** Mails the support address. */
class ContactAction(private val context: Context, private val contact: String, kind: Int) : () -> Unit {
    override fun invoke() {
        // The contact is appended to mailto: as it is, so it must be a bare address.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$contact")))
    }
}

object MiscSupport {
    /** Binds an email: send a code to the address, then verify it; closes on success. */
    @JvmStatic
    fun emailDialog(onDismiss: () -> Unit, composer: UiComposer, changed: Int) {
        // This key pairs with the endRestartGroup call at the end, whose update block re-enters
        // with bit 1 of changed set.
        composer.startRestartGroup(-1203410557)
        val context = composer.consume(LocalKeys.context) as Context
        // All dialog state is remembered, so it lasts across recompositions while the dialog stays
        // composed and starts fresh when it is shown again.
        val scope = remember(composer) { Effects.rememberScope(composer) }
        val email = remember(composer) { MutableValue("") }
        val code = remember(composer) { MutableValue("") }
        val sent = remember(composer) { MutableValue(false) }
        val busy = remember(composer) { MutableValue(false) }
        val error = remember(composer) { MutableValue(null) }
        // Every step runs through this helper. The busy flag turns off in finally on any outcome,
        // and cancellation is rethrown without setting an error.
        fun run(step: suspend () -> Unit) {
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    step()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error.value = PurchaseScreens.getErrorMessage(e)
                } finally {
                    busy.value = false
                }
            }
        }
        // Read once per composition. Both buttons stay disabled while a step is in flight.
        val idle = busy.value == false
        Widgets.dialog(onDismiss, composer) { c, _ ->
            Texts.text("绑定邮箱", fontSize = Units.sp(18), composer = c)
            ComposeWidgets.outlinedField(email.value as String, ValueSetter(email, 0), Sizing.fillWidth, true, null,
                { c1, _ -> Texts.text("邮箱", composer = c1) }, null, null, null, null, true, 0, 0, null, null, c, 0, 0, 0)
            // sent turns true only after sendEmailCode returns, so a failure keeps the code field
            // hidden. Pressing again sends to the current trimmed address.
            Widgets.button({ run { AuthRepository.sendEmailCode(context, (email.value as String).trim()); sent.value = true } },
                null, idle, null, null, null, null, null, { c1, _ -> Texts.text("发送验证码", composer = c1) }, c, 0, 0)
            // Keys 1 and 2, and later 3 and 4, keep the optional parts in separate groups so the
            // composer can tell the two shapes apart.
            c.startReplaceGroup(if (sent.value == true) 1 else 2)
            if (sent.value == true) {
                ComposeWidgets.outlinedField(code.value as String, ValueSetter(code, 0), Sizing.fillWidth, true, null,
                    { c1, _ -> Texts.text("验证码", composer = c1) }, null, null, null, null, true, 0, 0, null, null, c, 0, 0, 0)
                Widgets.button({
                    run {
                        // The email is read again here, so an address edited after sending is the
                        // one verified.
                        val result = AuthRepository.verifyEmailCode(context, (email.value as String).trim(), (code.value as String).trim())
                        // The account is refreshed before the toast. A refresh error leaves the
                        // dialog open with the message, although verification has already passed.
                        AccountRepository.refresh(context)
                        Toast.makeText(context, if (result.recovered) "已找回账号" else "邮箱已绑定", Toast.LENGTH_SHORT).show()
                        // Closes only after every step above succeeds. Any failure keeps the
                        // dialog open with the error line.
                        onDismiss()
                    }
                }, null, idle, null, null, null, null, null, { c1, _ -> Texts.text("验证", composer = c1) }, c, 0, 0)
            }
            c.end(false)
            c.startReplaceGroup(if (error.value != null) 3 else 4)
            (error.value as String?)?.let { Texts.text(it, color = AppColors.error, composer = c) }
            c.end(false)
        }
        composer.endRestartGroup()?.updateBlock = { c, _ -> emailDialog(onDismiss, c, changed or 1) }
    }
}

class AppIconRestart(private val packageName: String, private val changed: Int) : (UiComposer, Int) -> Unit {
    /**
     * force is ignored, and bit 1 is OR-ed into the captured changed value.
     */
    override fun invoke(composer: UiComposer, force: Int) = appIcon(packageName, composer, changed or 1)
}

class SplitScreenRestart(private val onBack: () -> Unit, private val changed: Int, kind: Int) : (UiComposer, Int) -> Unit {
    /**
     * Re-enters the split-proxy screen with the captured back action and bit 1 set.
     */
    override fun invoke(composer: UiComposer, force: Int) = appSplitScreen(onBack, composer, changed or 1)
}

class RestartLambda(private val title: String, private val subtitle: String, private val onClick: (() -> Unit)?, private val changed: Int,
                    kind: Int) : (UiComposer, Int) -> Unit {
    /**
     * Re-enters the settings row with its captured title, subtitle and click action.
     */
    override fun invoke(composer: UiComposer, force: Int) = settingsItem(title, subtitle, onClick, composer, changed or 1)
}

class SettingsRestart(private val onSplitProxy: () -> Unit, private val onPurchase: () -> Unit, private val onLicenses: () -> Unit,
                      private val onInvite: () -> Unit, private val onAppleDevices: () -> Unit, private val changed: Int) :
    (UiComposer, Int) -> Unit {
    /**
     * Re-enters the settings screen with all five captured navigation actions and bit 1 set.
     */
    override fun invoke(composer: UiComposer, force: Int) =
        settingsScreen(onSplitProxy, onPurchase, onLicenses, onInvite, onAppleDevices, composer, changed or 1)
}

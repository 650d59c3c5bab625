/*
 * Builds two Compose-style screens on a shared composer: a settings list and an app-selection
 * screen for choosing which apps use the proxy. Every UI function follows the same order. It opens
 * a restart group, then builds a dirty mask from the caller's bits and its own change checks. It
 * reads remembered slots in a fixed order, emits layout nodes, closes its groups and registers a
 * restart lambda with the same arguments. Adding, removing or reordering a rememberedValue call
 * shifts every later slot. The library parts R8 merged in (text-selection handles and their
 * bitmap, modifiers such as graphics layer and stylus, Bundle building, JVM-to-Kotlin name tables,
 * recursive deletion, hashed-set lookup, collection-to-array copying, an undispatched coroutine
 * call, and their constants) are in src/unused.
 */
package unnamed

import accel.bridge.Bridge
import android.content.Context
import android.graphics.Bitmap
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

// Settings and per-app proxy screens.

/**
 * Shows a 36-unit box holding the icon of the app named by packageName. It remembers a loader task
 * and a nullable bitmap state, then launches an effect that runs the loader and hands it that
 * state. The image is drawn only after the state holds a bitmap, so the box stays empty while
 * loading or if loading never produces one.
 */
fun appIcon(packageName: String, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(45838208)
    // Bit value 4 means packageName changed and 2 means it did not. For example, with changed = 0
    // and the same name as last time, dirty = 2 and (dirty and 3) == 2, so the composer may skip
    // the body.
    val dirty = (if (composer.changed(packageName)) 4 else 2) or changed
    if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
        val context = composer.consume(LocalKeys.context) as Context
        // The loader is rebuilt when packageName changed (slot bits equal 4) or when the Context
        // instance differs.
        val invalid = ((dirty and 0xe) == 4) or composer.changedInstance(context)
        var loader = composer.rememberedValue()
        val empty = Singletons.EMPTY
        if (invalid || loader === empty) {
            loader = LoaderTask(context, packageName, null, 2)
            composer.updateRememberedValue(loader)
        }
        val loadBlock = loader as suspend (Any?) -> Unit
        var iconHolder = composer.rememberedValue()
        // The bitmap state is remembered once and is not keyed on packageName, so the same state
        // object survives a package change and is passed to each new effect.
        if (iconHolder === empty) {
            iconHolder = StateSupport.mutableStateOf(null)
            composer.updateRememberedValue(iconHolder)
        }
        val bitmapState = iconHolder as MutableValue
        val loadChanged = composer.changedInstance(loadBlock)
        var effect = composer.rememberedValue()
        // The effect object is recreated only when the loader instance changes, and
        // Effects.launched is keyed by packageName, so a new name restarts loading.
        if (loadChanged || effect === empty) {
            effect = ResultEffect(loadBlock, bitmapState, null, 1)
            composer.updateRememberedValue(effect)
        }
        Effects.launched(effect as suspend (Any?) -> Unit, composer, packageName)
        val modifier = Sizing.size(ModifierRoot.empty, 36.0f)
        val policy = BoxLayout.policy(UiConstants.iconAlignment, false)
        val keyHash = composer.compoundKeyHash.hashCode()
        val locals = composer.currentLocals()
        val materialized = UiSupport.materialize(composer, modifier)
        // A node is created only while inserting; on recomposition the existing node is reused.
        // The update calls that follow must keep this order (policy, locals, key hash, modifier).
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(NodeFactories.constructor)
        } else {
            composer.useNode()
        }
        StateSupport.update(UiConstants.setPolicy, composer, policy)
        StateSupport.update(UiConstants.setLocals, composer, locals)
        StateSupport.update(UiConstants.setKeyHash, composer, keyHash)
        StateSupport.updateKeyHash(composer)
        StateSupport.update(UiConstants.setModifier, composer, materialized)
        val bitmap = bitmapState.value as Bitmap?
        if (bitmap == null) {
            // The two branches use different replace-group keys so the with-image and
            // without-image slot layouts never share slots.
            composer.startReplaceGroup(-2085435204)
        } else {
            composer.startReplaceGroup(-2085435203)
            ImageSupport.image(BitmapImage(bitmap), null, Sizing.fillSize, composer, 432)
        }
        // end(false) closes the replace group and end(true) closes the box node opened above.
        composer.end(false)
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    // The restart scope is null when nothing read inside this group can change; otherwise
    // AppIconRestart re-invokes this function with the original arguments.
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = AppIconRestart(packageName, changed)
    }
}

/**
 * Per-app proxy screen. It reads AccelSettings from the settings store and offers three split
 * modes as radio rows. When the mode is not OFF, it adds a search field, a system-apps toggle and
 * a sorted list of installed apps. The app list comes from AppListLoader through
 * StateProducer.produce and is filtered twice: first by system status, then by the search text.
 * Mode changes go through SplitModeAction, which receives the remembered coroutine scope and the
 * Context.
 */
fun appSplitScreen(onBack: () -> Unit, composer: UiComposer, changed: Int) {
    val setModifier = UiConstants.setModifier
    val setKeyHash = UiConstants.setKeyHash
    val setLocals = UiConstants.setLocals
    val setPolicy = UiConstants.setPolicy
    val arrangement = LayoutSupport.startArrangement
    val alignment = UiConstants.centerVertical
    composer.startRestartGroup(135641521)
    // onBack occupies the first slot: 4 if its instance changed, 2 if not, combined with the
    // caller's bits.
    val dirty = changed or (if (composer.changedInstance(onBack)) 4 else 2)
    if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
        val context = composer.consume(LocalKeys.context) as Context
        // The coroutine scope is remembered once, so actions built below share one scope for the
        // life of this composition.
        var scopeHolder = composer.rememberedValue()
        val empty = Singletons.EMPTY
        if (scopeHolder === empty) {
            scopeHolder = Effects.rememberScope(composer)
            composer.updateRememberedValue(scopeHolder)
        }
        val scope = scopeHolder as CoroutineScope
        var flow = composer.rememberedValue()
        if (flow === empty) {
            // The settings flow is created on the first composition only and is not keyed on
            // context, so a later Context change keeps the first flow.
            flow = AppPolicy.settingsFlow(context)
            composer.updateRememberedValue(flow)
        }
        // Until the flow emits, the screen sees a default AccelSettings(), so the mode and
        // selection start from those defaults.
        val settingsState = ComposeWidgets.collectAsState(flow as Flow<*>, AccelSettings(), composer)
        var queryHolder = composer.rememberedValue()
        if (queryHolder === empty) {
            queryHolder = StateSupport.mutableStateOf("")
            composer.updateRememberedValue(queryHolder)
        }
        val queryState = queryHolder as MutableValue
        var showSystemHolder = composer.rememberedValue()
        if (showSystemHolder === empty) {
            showSystemHolder = StateSupport.mutableStateOf(false)
            composer.updateRememberedValue(showSystemHolder)
        }
        val showSystemState = showSystemHolder as MutableValue
        val contextChanged = composer.changedInstance(context)
        var appLoader = composer.rememberedValue()
        // The app list loader is rebuilt when the Context instance changes. Its produced value
        // stays null until loading completes, which the list branch below treats as loading.
        if (contextChanged || appLoader === empty) {
            appLoader = AppListLoader(context, null, 0)
            composer.updateRememberedValue(appLoader)
        }
        val appsState = StateProducer.produce(appLoader as suspend (Any?) -> Unit, composer, null)
        // The back action is keyed on onBack (slot bits equal 4) and on context. The same object
        // serves both the system back handler and the header's back button.
        val backInvalid = ((dirty and 0xe) == 4) or composer.changedInstance(context)
        var backHolder = composer.rememberedValue()
        if (backInvalid || backHolder === empty) {
            backHolder = CloseScreenAction(context, onBack, 4)
            composer.updateRememberedValue(backHolder)
        }
        val backAction = backHolder as () -> Unit
        LayoutSupport.backHandler(false, backAction, composer, 0)
        val fillSize = Sizing.fillSize
        val columnPolicy = ColumnLayout.policy(LayoutSupport.topArrangement, UiConstants.startAlignment, composer, 0)
        val keyHash = composer.compoundKeyHash.hashCode()
        val locals = composer.currentLocals()
        val materialized = UiSupport.materialize(composer, fillSize)
        composer.startReusableNode()
        val inserting = composer.inserting
        val factory = NodeFactories.constructor
        if (inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        StateSupport.update(setPolicy, composer, columnPolicy)
        StateSupport.update(setLocals, composer, locals)
        StateSupport.update(setKeyHash, composer, keyHash)
        StateSupport.updateKeyHash(composer)
        StateSupport.update(setModifier, composer, materialized)
        // This replace group wraps the header, the mode rows and the search/list section.
        // Depending on the mode, it is closed either in the OFF branch or after the list.
        composer.startReplaceGroup(-1791993263)
        val headerModifier = CommonSupport.paddingEdges(Sizing.fillWidth, 4.0f, 8.0f, 0.0f, 12)
        val headerPolicy = RowLayout.policy(arrangement, alignment, composer, 48)
        val headerHash = composer.compoundKeyHash.hashCode()
        val headerLocals = composer.currentLocals()
        val headerMaterialized = UiSupport.materialize(composer, headerModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        StateSupport.update(setPolicy, composer, headerPolicy)
        StateSupport.update(setLocals, composer, headerLocals)
        StateSupport.update(setKeyHash, composer, headerHash)
        StateSupport.updateKeyHash(composer)
        StateSupport.update(setModifier, composer, headerMaterialized)
        Widgets.iconButton(backAction, null, false, null, null, null, CommonSupport.backIcon, composer, 805306368, 510)
        Texts.text("\u5206\u5e94\u7528\u4ee3\u7406", null, 0L, Units.sp(20), null, null, 0L, 0L, 0, false, 0, 0, null, composer,
                24582, 262126)
        composer.end(true)
        // Mode rows sit in their own group. The loop always emits three rows in fixed order, so
        // the slot positions inside stay stable.
        composer.startReplaceGroup(357846179)
        val offMode = PerAppMode.OFF
        for (option in listOf(Pair(offMode,
                "\u5173\u95ed\uff08\u6240\u6709\u5e94\u7528\u8d70\u52a0\u901f\uff09"),
                Pair(PerAppMode.ONLY_SELECTED, "\u4ec5\u9009\u4e2d\u7684\u5e94\u7528\u8d70\u52a0\u901f"),
                Pair(PerAppMode.BYPASS_SELECTED, "\u9009\u4e2d\u7684\u5e94\u7528\u4e0d\u8d70\u52a0\u901f"))) {
            val mode = option.first
            val label = option.second
            val fillWidth = Sizing.fillWidth
            // Row and radio click handlers are rebuilt when the scope, the context or the mode's
            // ordinal changes. They are separate SplitModeAction instances that differ only in the
            // last argument.
            val rowInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or composer.changedInt(mode.ordinal)
            var rowClick = composer.rememberedValue()
            if (rowInvalid || rowClick === empty) {
                rowClick = SplitModeAction(mode, scope, context, 0)
                composer.updateRememberedValue(rowClick)
            }
            val rowModifier = CommonSupport.paddingHorizontal(ModifierExtras.clickable(fillWidth, false, null, rowClick as () -> Unit, 15), 8.0f, 0.0f, 2)
            val rowPolicy = RowLayout.policy(arrangement, alignment, composer, 48)
            val rowHash = composer.compoundKeyHash.hashCode()
            val rowLocals = composer.currentLocals()
            val rowMaterialized = UiSupport.materialize(composer, rowModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            StateSupport.update(setPolicy, composer, rowPolicy)
            StateSupport.update(setLocals, composer, rowLocals)
            StateSupport.update(setKeyHash, composer, rowHash)
            StateSupport.updateKeyHash(composer)
            StateSupport.update(setModifier, composer, rowMaterialized)
            // A row's radio shows as selected when the current settings' perAppMode equals that
            // row's mode.
            val selected = (settingsState.value as AccelSettings).perAppMode == mode
            val radioInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or composer.changedInt(mode.ordinal)
            var radioClick = composer.rememberedValue()
            if (radioInvalid || radioClick === empty) {
                radioClick = SplitModeAction(mode, scope, context, 1)
                composer.updateRememberedValue(radioClick)
            }
            Choices.radioButton(selected, radioClick as () -> Unit, null, false, null, composer, 0)
            Texts.text(label, null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            composer.end(true)
        }
        composer.end(false)
        // When the mode is OFF, no search row or list is emitted; this end call closes the outer
        // replace group directly.
        if ((settingsState.value as AccelSettings).perAppMode == offMode) {
            composer.end(false)
        } else {
            val base = ModifierRoot.empty
            val searchModifier = CommonSupport.paddingHorizontal(base, 16.0f, 0.0f, 2)
            val searchPolicy = RowLayout.policy(arrangement, alignment, composer, 48)
            val searchHash = composer.compoundKeyHash.hashCode()
            val searchLocals = composer.currentLocals()
            val searchMaterialized = UiSupport.materialize(composer, searchModifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            StateSupport.update(setPolicy, composer, searchPolicy)
            StateSupport.update(setLocals, composer, searchLocals)
            StateSupport.update(setKeyHash, composer, searchHash)
            StateSupport.updateKeyHash(composer)
            StateSupport.update(setModifier, composer, searchMaterialized)
            val query = queryState.value as String
            val weight = WeightModifier(1.0f, true)
            // The setters are remembered once and bound to the query and show-system states, so
            // typing and toggling write straight into those states.
            var querySetter = composer.rememberedValue()
            if (querySetter === empty) {
                querySetter = ValueSetter(queryState, 1)
                composer.updateRememberedValue(querySetter)
            }
            ComposeWidgets.outlinedField(query, querySetter as (Any?) -> Unit, weight, false, null, null, CommonSupport.searchPlaceholder,
                    null, null, null, true, 0, 0, null, null, composer, 12582960, 12582912, 8257400)
            Units.spacer(composer, Sizing.size(base, 8.0f))
            val showSystem = showSystemState.value as Boolean
            var showSystemSetter = composer.rememberedValue()
            if (showSystemSetter === empty) {
                showSystemSetter = ValueSetter(showSystemState, 2)
                composer.updateRememberedValue(showSystemSetter)
            }
            Controls.toggle(showSystem, showSystemSetter as (Any?) -> Unit, null, false, null, composer, 48)
            val smallSize = Units.sp(13)
            Texts.text("\u7cfb\u7edf\u5e94\u7528", null, 0L, smallSize, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582,
                    262126)
            composer.end(true)
            val apps = appsState.value as List<*>?
            if (apps == null) {
                composer.startReplaceGroup(-1790674679)
                val loadingModifier = Sizing.fillSize
                val loadingPolicy = BoxLayout.policy(UiConstants.loadingAlignment, false)
                val loadingHash = composer.compoundKeyHash.hashCode()
                val loadingLocals = composer.currentLocals()
                val loadingMaterialized = UiSupport.materialize(composer, loadingModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(factory)
                } else {
                    composer.useNode()
                }
                StateSupport.update(setPolicy, composer, loadingPolicy)
                StateSupport.update(setLocals, composer, loadingLocals)
                StateSupport.update(setKeyHash, composer, loadingHash)
                StateSupport.updateKeyHash(composer)
                StateSupport.update(setModifier, composer, loadingMaterialized)
                Progress.spinner(null, 0L, 0.0f, 0L, 0, 0.0f, composer, 0, 63)
                composer.end(true)
                composer.end(false)
            } else {
                // An empty replace group keeps a separate group key for the loaded branch,
                // distinct from the spinner branch.
                composer.startReplaceGroup(-1790534373)
                composer.end(false)
                // The search text is trimmed and lowercased with Locale.ROOT. For example, "  Not
                // " becomes "not", which matches a label "Notes" after it is lowercased to
                // "notes".
                val search = (queryState.value as String).trim().lowercase(Locale.ROOT)
                val visible = ArrayList<Any?>()
                // First pass: system status decides visibility. The show-system toggle and the
                // selected-app set both override hiding.
                for (item in apps) {
                    val app = item as InstalledApp
                    // System apps stay hidden unless shown or already selected
                    if (!(showSystemState.value as Boolean) && app.isSystem
                            && !(settingsState.value as AccelSettings).perAppPackages.contains(app.packageName)) {
                        continue
                    }
                    visible.add(item)
                }
                // Second pass: with an empty search every visible app is kept. Otherwise the
                // lowercased label or the package name, compared as stored, must contain the
                // search text.
                val matched = ArrayList<Any?>()
                val size = visible.size
                var index = 0
                while (index < size) {
                    val item = visible[index]
                    index++
                    val app = item as InstalledApp
                    if (search.length != 0) {
                        val label = app.label.lowercase(Locale.ROOT)
                        if (!label.contains(search) && !app.packageName.contains(search)) {
                            continue
                        }
                    }
                    matched.add(item)
                }
                // Sorting uses a comparator chain of two AppOrder instances, the inner one built
                // from settingsState, so the order can depend on the current settings.
                val order = AppOrder(settingsState, 0)
                val sorted = matched.sortedWith(AppOrder(order, 1))
                val listModifier = Sizing.fillSize
                // The list content lambda is rebuilt when the sorted list instance, the settings
                // state, the scope or the context changes.
                val listInvalid = composer.changedInstance(sorted) or composer.changed(settingsState) or
                        composer.changedInstance(scope) or composer.changedInstance(context)
                var listContent = composer.rememberedValue()
                if (listInvalid || listContent === empty) {
                    listContent = AppListItems(sorted, scope, context, settingsState, 0)
                    composer.updateRememberedValue(listContent)
                }
                ComposeWidgets.lazyList(6, 510, null, null, null, null, listContent as (Any?) -> Unit, composer, null, listModifier, null, false)
            }
            composer.end(false)
        }
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    // The restart lambda re-invokes this screen with the original onBack and caller bits.
    val restartScope = composer.endRestartGroup()
    if (restartScope != null) {
        restartScope.updateBlock = SplitScreenRestart(onBack, changed, 1)
    }
}

/**
 * One settings row: a title in 16 sp over a subtitle in 13 sp in the secondary text color, padded
 * 20 by 14. The row is clickable only when onClick is non-null, so a null onClick gives a plain,
 * inert row.
 */
fun settingsItem(title: String, subtitle: String, onClick: (() -> Unit)?, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(1209387348)
    var dirty: Int
    if ((changed and 6) == 0) {
        dirty = (if (composer.changed(title)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(subtitle)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changedInstance(onClick)) 256 else 128)
    }
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        val fillWidth: UiModifier = Sizing.fillWidth
        val modifier = CommonSupport.padding(if (onClick != null) ModifierExtras.clickable(fillWidth, false, null, onClick, 15) else fillWidth,
                20.0f, 14.0f)
        val policy = ColumnLayout.policy(LayoutSupport.topArrangement, UiConstants.startAlignment, composer, 0)
        val keyHash = composer.compoundKeyHash.hashCode()
        val locals = composer.currentLocals()
        val materialized = UiSupport.materialize(composer, modifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(NodeFactories.constructor)
        } else {
            composer.useNode()
        }
        StateSupport.update(UiConstants.setPolicy, composer, policy)
        StateSupport.update(UiConstants.setLocals, composer, locals)
        StateSupport.update(UiConstants.setKeyHash, composer, keyHash)
        StateSupport.updateKeyHash(composer)
        StateSupport.update(UiConstants.setModifier, composer, materialized)
        // The title's slot bits pass straight through. Shifting dirty right by 3 moves the
        // subtitle's bits from 0x70 into the first slot; for example, a changed subtitle (32)
        // becomes 4. 0x6000 fills the font-size slot.
        Texts.text(title, null, 0L, Units.sp(16), null, null, 0L, 0L, 0, false, 0, 0, null, composer, (dirty and 0xe) or 0x6000, 262126)
        Texts.text(subtitle, null, Palette.secondaryText, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer,
                ((dirty shr 3) and 0xe) or 0x6000, 262122)
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = RestartLambda(title, subtitle, onClick, changed, 10)
    }
}

/**
 * Settings screen built as a vertically scrolling column of settingsItem rows separated by
 * dividers. It combines proxy settings, account and remote-config state with a one-time core
 * version string. A status string loaded at start is the account subtitle fallback. Remote-config
 * flags decide whether the purchase, invite and email-binding entries appear. A boolean state
 * controls the email dialog, which is opened by the email row and closed by its own dismiss
 * action.
 */
fun settingsScreen(onSplitProxy: () -> Unit, onPurchase: () -> Unit, onLicenses: () -> Unit, onInvite: () -> Unit, onAppleDevices: () -> Unit,
        composer: UiComposer, changed: Int) {
    composer.startRestartGroup(-580768545)
    // The five callbacks take slots 0 to 4 (values 4/2, 32/16, 256/128, 2048/1024, 16384/8192).
    // The skip target 9362 is their all-unchanged sum.
    val dirtyBase = changed or (if (composer.changedInstance(onSplitProxy)) 4 else 2) or (if (composer.changedInstance(onPurchase)) 32 else 16) or
            (if (composer.changedInstance(onLicenses)) 256 else 128) or (if (composer.changedInstance(onInvite)) 2048 else 1024)
    val dirty = (if (composer.changedInstance(onAppleDevices)) 16384 else 8192) or dirtyBase
    if (composer.shouldExecute(dirty and 1, (dirty and 0x2493) != 9362)) {
        val context = composer.consume(LocalKeys.context) as Context
        var flow = composer.rememberedValue()
        val empty = Singletons.EMPTY
        if (flow === empty) {
            flow = AppPolicy.settingsFlow(context)
            composer.updateRememberedValue(flow)
        }
        val settingsState = ComposeWidgets.collectAsState(flow as Flow<*>, AccelSettings(), composer)
        // The core version is fetched once per composition lifetime. Any Throwable from
        // Bridge.version() becomes "?", so a failing call still yields a string for the About row.
        var coreVersion = composer.rememberedValue()
        if (coreVersion === empty) {
            val result: Any? = try {
                Bridge.version()
            } catch (e: Throwable) {
                CoroutineHelpers.Failure(e)
            }
            coreVersion = (if (result is CoroutineHelpers.Failure) "?" else result) as String
            composer.updateRememberedValue(coreVersion)
        }
        val version = coreVersion as String
        val accountState = ComposeWidgets.collectState(AccountRepository.state, composer)
        val configState = ComposeWidgets.collectState(RemoteConfig.configState, composer)
        var statusHolder = composer.rememberedValue()
        if (statusHolder === empty) {
            statusHolder = StateSupport.mutableStateOf(null)
            composer.updateRememberedValue(statusHolder)
        }
        val statusState = statusHolder as MutableValue
        var dialogHolder = composer.rememberedValue()
        if (dialogHolder === empty) {
            dialogHolder = StateSupport.mutableStateOf(false)
            composer.updateRememberedValue(dialogHolder)
        }
        val dialogState = dialogHolder as MutableValue
        // The dialog is part of the composition only while the flag is true. Its dismiss action
        // and the email row's open action are FlagToggle instances built on the same state.
        if (dialogState.value as Boolean) {
            composer.startReplaceGroup(227197357)
            var dismiss = composer.rememberedValue()
            if (dismiss === empty) {
                dismiss = FlagToggle(dialogState, 20)
                composer.updateRememberedValue(dismiss)
            }
            MiscSupport.emailDialog(dismiss as () -> Unit, composer, 6)
        } else {
            composer.startReplaceGroup(-1546772317)
        }
        composer.end(false)
        val contextChanged = composer.changedInstance(context)
        var statusLoader = composer.rememberedValue()
        // The status loader is rebuilt when the Context changes. It writes into statusState, which
        // is read below when no account is present.
        if (contextChanged || statusLoader === empty) {
            statusLoader = LoaderTask(context, statusState, null, 9)
            composer.updateRememberedValue(statusLoader)
        }
        Effects.launched(statusLoader as suspend (Any?) -> Unit, composer, Unit)
        val modifier = Widgets.verticalScroll(Sizing.fillSize, Widgets.rememberScroll(composer))
        val policy = ColumnLayout.policy(LayoutSupport.topArrangement, UiConstants.startAlignment, composer, 0)
        val keyHash = composer.compoundKeyHash.hashCode()
        val locals = composer.currentLocals()
        val materialized = UiSupport.materialize(composer, modifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(NodeFactories.constructor)
        } else {
            composer.useNode()
        }
        StateSupport.update(UiConstants.setPolicy, composer, policy)
        StateSupport.update(UiConstants.setLocals, composer, locals)
        StateSupport.update(UiConstants.setKeyHash, composer, keyHash)
        StateSupport.updateKeyHash(composer)
        StateSupport.update(UiConstants.setModifier, composer, materialized)
        val titleSize = Units.sp(22)
        Texts.text("\u8bbe\u7f6e", CommonSupport.paddingEdges(ModifierRoot.empty, 20.0f, 20.0f, 0.0f, 4), 0L, titleSize, null, null, 0L,
                0L, 0, false, 0, 0, null, composer, 24630, 262124)
        // The plan title follows three cases: no account gives one fixed label, an account without
        // planName gives another, and an inactive plan gets a suffix appended to its name.
        val account = accountState.value as AccountInfo?
        var planTitle: String?
        if (account != null) {
            planTitle = account.planName
            if (planTitle != null) {
                if (!account.active) {
                    planTitle = planTitle + "\uff08\u5df2\u5230\u671f\uff09"
                }
            } else {
                planTitle = "\u65e0\u5957\u9910"
            }
        } else {
            planTitle = "\u8d26\u53f7"
        }
        val accountInfo = accountState.value as AccountInfo?
        val accountSubtitle: String
        // Up to three parts are joined with " · ", and missing parts are dropped. Expiry and reset
        // dates use the system time zone, and traffic appears only when the total is positive. For
        // example, with an expiry date, a total of 0 and no reset date, only the expiry text
        // remains, with no separator.
        if (accountInfo != null) {
            val total = accountInfo.trafficTotal
            val expiresAt: Instant? = accountInfo.expiresAt
            val expiryText = if (expiresAt != null)
                "\u5230\u671f " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(expiresAt)
            else null
            val trafficText = if (total > 0L)
                "\u6d41\u91cf " + Formats.formatBytes(accountInfo.trafficUsed) + " / " + Formats.formatBytes(total)
            else null
            val resetAt: Instant? = accountInfo.resetAt
            val parts = arrayOf(expiryText, trafficText,
                    if (resetAt != null)
                        DateTimeFormatter.ofPattern("M \u6708 d \u65e5").withZone(ZoneId.systemDefault()).format(resetAt) +
                                " \u91cd\u7f6e\u6d41\u91cf"
                    else null)
            val present = ArrayList<String>()
            for (index in 0 until 3) {
                val part = parts[index]
                if (part != null) {
                    present.add(part)
                }
            }
            accountSubtitle = present.joinToString(" \u00b7 ")
        } else {
            // Without an account, the subtitle shows the loaded status string, or a fixed
            // placeholder until one arrives.
            accountSubtitle = statusState.value as String? ?: "\u52a0\u8f7d\u4e2d\u2026"
        }
        settingsItem(planTitle, accountSubtitle, null, composer, 384)
        // The purchase row appears only when remote config enables "purchase". The two branches
        // use distinct group keys so enabling it later adds a group rather than reusing one.
        if ((configState.value as RemoteConfigPayload).isEnabled("purchase")) {
            composer.startReplaceGroup(1309659032)
            Controls.divider(null, 0.0f, 0L, composer, 0)
            val current = accountState.value as AccountInfo?
            val purchaseTitle: String
            // An active account whose planId is present and not "trial" gets one label. Every
            // other case, including a trial, a missing planId or an inactive account, gets the
            // other.
            if (current != null && current.active) {
                val info = accountState.value as AccountInfo?
                if ((if (info != null) info.planId else null) != null) {
                    val plan = accountState.value as AccountInfo?
                    if ((if (plan != null) plan.planId else null) != "trial") {
                        purchaseTitle = "\u7eed\u8d39"
                    } else {
                        purchaseTitle = "\u8d2d\u4e70\u5957\u9910"
                    }
                } else {
                    purchaseTitle = "\u8d2d\u4e70\u5957\u9910"
                }
            } else {
                purchaseTitle = "\u8d2d\u4e70\u5957\u9910"
            }
            settingsItem(purchaseTitle, (configState.value as RemoteConfigPayload)
                    .text("settings.purchaseSubtitle",
                            "\u6708\u4ed8 / \u5b63\u4ed8 / \u5e74\u4ed8 \u00b7 USDT / USDC\uff0c\u652f\u6301\u591a\u6761\u94fe"),
                    onPurchase, composer, (dirty shl 3) and 0x380)
            composer.end(false)
        } else {
            composer.startReplaceGroup(1309986733)
            composer.end(false)
        }
        if ((configState.value as RemoteConfigPayload).isEnabled("invite")) {
            composer.startReplaceGroup(1310030443)
            Controls.divider(null, 0.0f, 0L, composer, 0)
            settingsItem("\u9080\u8bf7\u597d\u53cb",
                    (configState.value as RemoteConfigPayload)
                            .text("settings.inviteSubtitle",
                                    "\u597d\u53cb\u9996\u6b21\u4ed8\u6b3e\u540e\u4f60\u5f97 30 \u5929\uff1b\u65b0\u7528\u6237 7 \u5929\u5185\u53ef\u5728\u6b64\u586b\u5199\u597d\u53cb\u7684\u9080\u8bf7\u7801"),
                    onInvite, composer, ((dirty shr 3) and 0x380) or 6)
            composer.end(false)
        } else {
            composer.startReplaceGroup(1310278381)
            composer.end(false)
        }
        Controls.divider(null, 0.0f, 0L, composer, 0)
        settingsItem("\u5728\u82f9\u679c\u8bbe\u5907\u4e0a\u4f7f\u7528",
                "iPhone\u3001iPad\u3001Mac \u7528 Clash Mi \u5bfc\u5165\uff0c\u4e0e\u672c\u8d26\u53f7\u5171\u7528\u5957\u9910",
                onAppleDevices, composer, ((dirty shr 6) and 0x380) or 0x36)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        val emailAccount = accountState.value as AccountInfo?
        val boundEmail = if (emailAccount != null) emailAccount.email else null
        val emailSubtitle: String
        // With a bound email, the subtitle names it. Otherwise the text comes from remote config
        // under "settings.emailUnbound", with a built-in fallback.
        if (emailAccount != null && boundEmail != null) {
            emailSubtitle = "\u5df2\u7ed1\u5b9a " + boundEmail +
                    "\uff0c\u6362\u673a\u65f6\u53ef\u7528\u5b83\u627e\u56de\u8d26\u53f7"
        } else {
            emailSubtitle = (configState.value as RemoteConfigPayload)
                    .text("settings.emailUnbound",
                            "\u672a\u7ed1\u5b9a\uff1a\u8bd5\u7528 7 \u5929 / 1 GB\u3002\u7ed1\u5b9a\u540e 30 \u5929 / 6 GB\uff0c\u6362\u673a\u53ef\u627e\u56de\uff1b\u5df2\u6709\u8d26\u53f7\u7684\u90ae\u7bb1\u5728\u6b64\u8f93\u5165\u5373\u53ef\u627e\u56de")
        }
        // The email row opens the dialog only when an account exists, has no email yet and remote
        // config enables "emailBind". In every other case the row gets a null action and is not
        // clickable.
        val emailAction: (() -> Unit)?
        if (accountState.value as AccountInfo? != null) {
            val info = accountState.value as AccountInfo?
            if ((if (info != null) info.email else null) == null && (configState.value as RemoteConfigPayload).isEnabled("emailBind")) {
                composer.startReplaceGroup(1310806745)
                var openDialog = composer.rememberedValue()
                if (openDialog === empty) {
                    openDialog = FlagToggle(dialogState, 21)
                    composer.updateRememberedValue(openDialog)
                }
                emailAction = openDialog as () -> Unit
                composer.end(false)
            } else {
                composer.startReplaceGroup(1310833032)
                composer.end(false)
                emailAction = null
            }
        } else {
            composer.startReplaceGroup(1310833032)
            composer.end(false)
            emailAction = null
        }
        settingsItem("\u90ae\u7bb1", emailSubtitle, emailAction, composer, 6)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        // The subtitle depends on the split mode's ordinal. 0 gives a fixed text, 1 is built with
        // concatenation, and 2 embeds the selected-app count in a template; both counts come
        // from perAppPackages.size.
        val ordinal = (settingsState.value as AccelSettings).perAppMode.ordinal
        val splitSubtitle: String
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw NoWhenBranchMatchedException()
                }
                splitSubtitle = "${(settingsState.value as AccelSettings).perAppPackages.size} \u4e2a\u9009\u4e2d\u5e94\u7528\u4e0d\u8d70\u52a0\u901f"
            } else {
                splitSubtitle = "\u4ec5 " + (settingsState.value as AccelSettings).perAppPackages.size +
                        " \u4e2a\u9009\u4e2d\u5e94\u7528\u8d70\u52a0\u901f"
            }
        } else {
            splitSubtitle = "\u5173\u95ed\uff1a\u6240\u6709\u5e94\u7528\u8d70\u52a0\u901f"
        }
        // Shifting left by 6 moves onSplitProxy's bits from slot 0 (0xe) into the onClick slot
        // (0x380).
        settingsItem("\u5206\u5e94\u7528\u4ee3\u7406", splitSubtitle, onSplitProxy, composer, ((dirty shl 6) and 0x380) or 6)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        val vpnChanged = composer.changedInstance(context)
        var vpnAction = composer.rememberedValue()
        if (vpnChanged || vpnAction === empty) {
            // The two SystemPageAction instances differ only in their index (0 here, 1 for the
            // privacy row), and each is rebuilt when the Context changes.
            vpnAction = SystemPageAction(context, 0)
            composer.updateRememberedValue(vpnAction)
        }
        settingsItem("\u59cb\u7ec8\u5f00\u542f\u7684 VPN",
                "\u5728\u7cfb\u7edf VPN \u8bbe\u7f6e\u4e2d\u4e3a ExampleApp \u6253\u5f00\"\u59cb\u7ec8\u5f00\u542f\"\uff0c\u5f00\u673a\u540e\u81ea\u52a8\u8fde\u63a5\uff1b\u5efa\u8bae\u540c\u65f6\u6253\u5f00\u963b\u6b62\u65e0 VPN \u8fde\u63a5\u7684\u9009\u9879\uff0c\u9632\u6b62 App \u5f02\u5e38\u9000\u51fa\u65f6\u6d41\u91cf\u76f4\u8fde",
                vpnAction as () -> Unit, composer, 54)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        // The About subtitle combines a fixed version text with the core version string fetched
        // once above.
        settingsItem("\u5173\u4e8e", "\u7248\u672c 0.5.8 \u00b7 Xray " + version, null, composer, 390)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        val contact = (configState.value as RemoteConfigPayload).supportContact
        // The contact row and its trailing divider are emitted only when remote config supplies a
        // contact. Its action is keyed on both the context and the contact text.
        if (contact == null) {
            composer.startReplaceGroup(1311744928)
            composer.end(false)
        } else {
            composer.startReplaceGroup(1311744929)
            val contactInvalid = composer.changedInstance(context) or composer.changed(contact)
            var contactAction = composer.rememberedValue()
            if (contactInvalid || contactAction === empty) {
                contactAction = ContactAction(context, contact, 1)
                composer.updateRememberedValue(contactAction)
            }
            settingsItem("\u8054\u7cfb\u5ba2\u670d", contact, contactAction as () -> Unit, composer, 6)
            Controls.divider(null, 0.0f, 0L, composer, 0)
            composer.end(false)
        }
        val privacyChanged = composer.changedInstance(context)
        var privacyAction = composer.rememberedValue()
        if (privacyChanged || privacyAction === empty) {
            privacyAction = SystemPageAction(context, 1)
            composer.updateRememberedValue(privacyAction)
        }
        settingsItem("\u9690\u79c1\u653f\u7b56", "\u4e0d\u8bb0\u5f55\u4f60\u8bbf\u95ee\u7684\u7f51\u7ad9", privacyAction as () -> Unit, composer, 54)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        // onLicenses already sits in slot 2, so its bits pass through unshifted.
        settingsItem("\u5f00\u6e90\u8bb8\u53ef\u8bc1", "Xray-core \u7b49\u5f00\u6e90\u8f6f\u4ef6", onLicenses, composer, (dirty and 0x380) or 0x36)
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = SettingsRestart(onSplitProxy, onPurchase, onLicenses, onInvite, onAppleDevices, changed)
    }
}

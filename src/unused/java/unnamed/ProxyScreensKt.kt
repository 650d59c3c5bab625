/*
 * Builds two Compose-style screens on a shared composer: a settings list and an app-selection
 * screen for choosing which apps use the proxy. Every UI function follows the same order. It opens
 * a restart group, then builds a dirty mask from the caller's bits and its own change checks. It
 * reads remembered slots in a fixed order, emits layout nodes, closes its groups and registers a
 * restart lambda with the same arguments. Adding, removing or reordering a rememberedValue call
 * shifts every later slot. The remaining functions are standalone helpers: Bundle building,
 * JVM-to-Kotlin name tables, a cached selection-handle bitmap, recursive deletion, hashed-set
 * lookup, collection-to-array copying and an undispatched coroutine call.
 */
package unnamed

import accel.bridge.Bridge
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.File
import java.io.Serializable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.Locale
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Settings and per-app proxy screens, plus shared UI and runtime helpers.

@JvmField
var sharedHolder: ValueHolder? = null

/**
 * Mutable global with no initial value; nothing in the code shown here assigns it or reads it.
 */
@JvmField
var sharedEntry: SharedEntry? = null

@JvmField
val rootMarker = KeyMarker()

/**
 * Shared zero-length array that collectionToArray returns for empty input, so empty results never
 * allocate.
 */
@JvmField
val EMPTY_OBJECTS = arrayOfNulls<Any>(0)

/**
 * Each block pairs a fixed integer group key with a lambda picked by index and passes false as its
 * second argument. The keys are literals, so they stay the same from one composition to the next.
 */
@JvmField
val screenLambda10 = RecomposableBlock(851188741, false, ScreenLambda(10))

@JvmField
val screenLambda11 = RecomposableBlock(-2035777986, false, ScreenLambda(11))

@JvmField
val uiLambda7 = RecomposableBlock(-762040615, false, UiLambda(7))

@JvmField
val uiLambda8 = RecomposableBlock(309052648, false, UiLambda(8))

@JvmField
val uiLambda9 = RecomposableBlock(1140414381, false, UiLambda(9))

@JvmField
val screenLambda23 = RecomposableBlock(1314958137, false, ScreenLambda(23))

@JvmField
val screenLambda24 = RecomposableBlock(-1298799006, false, ScreenLambda(24))

@JvmField
val screenLambda25 = RecomposableBlock(-1883570656, false, ScreenLambda(25))

@JvmField
val screenLambda26 = RecomposableBlock(2119010815, false, ScreenLambda(26))

@JvmField
val screenLambda27 = RecomposableBlock(-1628623941, false, ScreenLambda(27))

@JvmField
val screenLambda28 = RecomposableBlock(52586212, false, ScreenLambda(28))

@JvmField
val secondMarker = KeyMarker()

@JvmField
val unitScale = ScalePair(1.0f, 1.0f)

@JvmField
val primaryRole = ColorRole.Primary

@JvmField
val onSurfaceRole = ColorRole.OnSurface

@JvmField
val onSurfaceAlpha = 0.1f

@JvmField
val onSurfaceVariantRole = ColorRole.OnSurfaceVariant

@JvmField
val disabledAlpha = 0.38f

@JvmField
val fullAlpha = 1.0f

@JvmField
val onPrimaryRole = ColorRole.OnPrimary

@JvmField
val wrappedProvider = WrapperBlock(ProviderBlock(13), 16)

@JvmField
val simpleBlock = SimpleBlock(5)

@JvmField
val emptyHolder = ValueHolder(null, null, null, 12)

/**
 * Shared zero-length array of stack trace elements, reusable wherever an empty trace is needed.
 */
@JvmField
val EMPTY_STACK_TRACE = emptyArray<StackTraceElement>()

/**
 * Each of these constants is a four-byte array whose last byte is zero.
 */
@JvmField
val VERSION_015 = byteArrayOf(48, 49, 53, 0)

@JvmField
val VERSION_010 = byteArrayOf(48, 49, 48, 0)

@JvmField
val VERSION_009 = byteArrayOf(48, 48, 57, 0)

@JvmField
val VERSION_005 = byteArrayOf(48, 48, 53, 0)

@JvmField
val VERSION_001 = byteArrayOf(48, 48, 49, 0)

/**
 * Holds the same bytes as VERSION_001 but is a separate array object, so reference comparison
 * tells the two apart while content comparison does not.
 */
@JvmField
val SECOND_VERSION_001 = byteArrayOf(48, 48, 49, 0)

@JvmField
val VERSION_002 = byteArrayOf(48, 48, 50, 0)

/**
 * All five converters pass the same third argument, 25; they differ only in the to and from
 * lambdas, which are selected by index.
 */
@JvmField
val firstConverter = ValueConverter(ConvertToLambda(5), ConvertFromLambda(27), 25)

@JvmField
val secondConverter = ValueConverter(ConvertToLambda(6), ConvertFromLambda(28), 25)

@JvmField
val thirdConverter = ValueConverter(ConvertToLambda(7), ConvertFromLambda(29), 25)

@JvmField
val fourthConverter = ValueConverter(ConvertToLambda(8), ConvertBackLambda(0), 25)

@JvmField
val fifthConverter = ValueConverter(ConvertToLambda(9), ConvertBackLambda(1), 25)

/**
 * Single detector instance shared by every hover element that stylusHandwriting creates.
 */
@JvmField
val stylusDetector = StylusDetector()

@JvmField
val sharedConfig = SharedConfig()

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
        val empty = ComposerSlots.EMPTY
        if (invalid || loader === empty) {
            loader = LoaderTask(context, packageName, null, 2)
            composer.updateRememberedValue(loader)
        }
        val loadBlock = loader as SuspendBlock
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
        Effects.launched(effect as SuspendBlock, composer, packageName)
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
 * Per-app proxy screen. It reads ProxySettings from the settings store and offers three split
 * modes as radio rows. When the mode is not OFF, it adds a search field, a system-apps toggle and
 * a sorted list of installed apps. The app list comes from AppListLoader through
 * StateProducer.produce and is filtered twice: first by system status, then by the search text.
 * Mode changes go through SplitModeAction, which receives the remembered coroutine scope and the
 * Context.
 */
fun appSplitScreen(onBack: Action, composer: UiComposer, changed: Int) {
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
        val empty = ComposerSlots.EMPTY
        if (scopeHolder === empty) {
            scopeHolder = Effects.rememberScope(composer)
            composer.updateRememberedValue(scopeHolder)
        }
        val scope = scopeHolder as TaskScope
        var flow = composer.rememberedValue()
        if (flow === empty) {
            // The settings flow is created on the first composition only and is not keyed on
            // context, so a later Context change keeps the first flow.
            flow = SlotSentinel.settingsStore.flowFor(context)
            composer.updateRememberedValue(flow)
        }
        // Until the flow emits, the screen sees a default ProxySettings(), so the mode and
        // selection start from those defaults.
        val settingsState = ComposeWidgets.collectAsState(flow as ValueFlow, ProxySettings(), composer)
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
        val appsState = StateProducer.produce(appLoader as SuspendBlock, composer, null)
        // The back action is keyed on onBack (slot bits equal 4) and on context. The same object
        // serves both the system back handler and the header's back button.
        val backInvalid = ((dirty and 0xe) == 4) or composer.changedInstance(context)
        var backHolder = composer.rememberedValue()
        if (backInvalid || backHolder === empty) {
            backHolder = CloseScreenAction(context, onBack, 4)
            composer.updateRememberedValue(backHolder)
        }
        val backAction = backHolder as Action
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
        val offMode = SplitMode.OFF
        @Suppress("UNCHECKED_CAST")
        for (option in Controls.listOf(ValuePair(offMode,
                "\u5173\u95ed\uff08\u6240\u6709\u5e94\u7528\u8d70\u52a0\u901f\uff09"),
                ValuePair(SplitMode.ONLY_SELECTED, "\u4ec5\u9009\u4e2d\u7684\u5e94\u7528\u8d70\u52a0\u901f"),
                ValuePair(SplitMode.BYPASS_SELECTED, "\u9009\u4e2d\u7684\u5e94\u7528\u4e0d\u8d70\u52a0\u901f")) as List<ValuePair>) {
            val mode = option.first as SplitMode
            val label = option.second as String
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
            val rowModifier = CommonSupport.paddingHorizontal(ModifierExtras.clickable(fillWidth, false, null, rowClick as Action, 15), 8.0f, 0.0f, 2)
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
            // A row's radio shows as selected when the current settings' splitMode equals that
            // row's mode.
            val selected = (settingsState.value as ProxySettings).splitMode == mode
            val radioInvalid = composer.changedInstance(scope) or composer.changedInstance(context) or composer.changedInt(mode.ordinal)
            var radioClick = composer.rememberedValue()
            if (radioInvalid || radioClick === empty) {
                radioClick = SplitModeAction(mode, scope, context, 1)
                composer.updateRememberedValue(radioClick)
            }
            Choices.radioButton(selected, radioClick as Action, null, false, null, composer, 0)
            Texts.text(label, null, 0L, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            composer.end(true)
        }
        composer.end(false)
        // When the mode is OFF, no search row or list is emitted; this end call closes the outer
        // replace group directly.
        if ((settingsState.value as ProxySettings).splitMode == offMode) {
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
            ComposeWidgets.outlinedField(query, querySetter as Callback, weight, false, null, null, CommonSupport.searchPlaceholder,
                    null, null, null, true, 0, 0, null, null, composer, 12582960, 12582912, 8257400)
            Units.spacer(composer, Sizing.size(base, 8.0f))
            val showSystem = showSystemState.value as Boolean
            var showSystemSetter = composer.rememberedValue()
            if (showSystemSetter === empty) {
                showSystemSetter = ValueSetter(showSystemState, 2)
                composer.updateRememberedValue(showSystemSetter)
            }
            Controls.toggle(showSystem, showSystemSetter as Callback, null, false, null, composer, 48)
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
                val search = StringSupport.trim(queryState.value as String).toString().lowercase(Locale.ROOT)
                val visible = ArrayList<Any?>()
                // First pass: system status decides visibility. The show-system toggle and the
                // selected-app set both override hiding.
                for (item in apps) {
                    val app = item as InstalledApp
                    // System apps stay hidden unless shown or already selected
                    if (!(showSystemState.value as Boolean) && app.isSystem
                            && !(settingsState.value as ProxySettings).selectedApps.contains(app.packageName)) {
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
                        if (!StringSupport.contains(label, search) && !StringSupport.contains(app.packageName, search)) {
                            continue
                        }
                    }
                    matched.add(item)
                }
                // Sorting uses a comparator chain of two AppOrder instances, the inner one built
                // from settingsState, so the order can depend on the current settings.
                val order = AppOrder(settingsState, 0)
                val sorted = CollectionSupport.sortedWith(matched, AppOrder(order, 1))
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
                ComposeWidgets.lazyList(6, 510, null, null, null, null, listContent as Callback, composer, null, listModifier, null, false)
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
 * Builds density values from display metrics and the configured font scale. FontScaleCurves
 * supplies a nonlinear curve when one exists for that scale. Otherwise LinearFontScale(fontScale)
 * is used; for example, a scale of 1.3 with no curve gives a linear 1.3 factor.
 */
fun createDensity(context: Context): DensityValues {
    val fontScale = context.resources.configuration.fontScale
    return DensityValues(context.resources.displayMetrics.density, fontScale,
            FontScaleCurves.forScale(fontScale) ?: LinearFontScale(fontScale))
}

/**
 * Shows content in a popup whose position comes from a HandlePositionProvider built from the
 * alignment and the handle state. The provider is remembered and rebuilt only when either input
 * changes.
 */
fun handlePopup(state: HandleState, alignment: PopupAlignment, content: RecomposableBlock, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(-1090171650)
    var dirty: Int
    // Each parameter has a 3-bit slot (0xe, 0x70, 0x380). When the caller left a slot empty, the
    // value is compared here. Bit 8 selects instance comparison for state.
    if ((changed and 6) == 0) {
        dirty = (if (if ((changed and 8) == 0) composer.changed(state) else composer.changedInstance(state)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changed(alignment)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changedInstance(content)) 256 else 128)
    }
    // 0x93 picks the force bit plus the low bit of each slot, and 146 (2 + 16 + 128) is the value
    // when every slot reads "unchanged". Only then may the body be skipped.
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        // The provider is rebuilt when alignment changed (slot bits equal 32) or when state
        // changed, either by its slot bits or by a fresh comparison when bit 8 marks instance
        // mode.
        val invalid = ((dirty and 0x70) == 32) or
                ((dirty and 0xe) == 4 || ((dirty and 8) != 0 && composer.changed(state)))
        var provider = composer.rememberedValue()
        if (invalid || provider === ComposerSlots.EMPTY) {
            provider = HandlePositionProvider(alignment, state)
            composer.updateRememberedValue(provider)
        }
        // Shifting dirty left by 3 and masking with 0x1c00 moves content's bits from 0x380 into
        // the popup's fourth slot. 0x180 fills the third slot, which holds the fixed
        // PopupSettings.
        Popups.popup(provider as HandlePositionProvider, null, PopupSettings(false, SecurePolicy.Inherit, false), content, composer,
                ((dirty shl 3) and 0x1c00) or 0x180, 2)
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = RestartLambda(state, alignment, content, changed, 0)
    }
}

/**
 * Draws one selection handle in a popup. From isStart, the layout direction and whether the
 * handles have crossed, it decides which side the handle points to. It attaches semantics for that
 * handle and passes the touch settings, offset, side and modifier to HandleContentBlock.
 */
fun selectionHandle(state: HandleState, isStart: Boolean, direction: DirectionMode, handlesCrossed: Boolean, offset: Long,
        minTouchTarget: Float, modifier: UiModifier, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(-466280168)
    var handleOffset = offset
    var dirty: Int
    if ((changed and 6) == 0) {
        dirty = (if (if ((changed and 8) == 0) composer.changed(state) else composer.changedInstance(state)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changedBoolean(isStart)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.changedInt(direction.ordinal)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.changedBoolean(handlesCrossed)) 2048 else 1024)
    }
    // The offset slot is always marked 0x2000 rather than compared. The slot is cleared again
    // before the content is built, so the offset never feeds invalidation here.
    if ((changed and 0x6000) == 0) {
        dirty = dirty or 0x2000
    }
    if ((0x180000 and changed) == 0) {
        dirty = dirty or (if (composer.changed(modifier)) 1048576 else 524288)
    }
    val resultOffset: Long
    // The mask keeps the low bit of each compared slot. The target 533650 (0x82492) is the
    // all-unchanged pattern for state, isStart, direction, handlesCrossed, offset and modifier.
    if (composer.shouldExecute(dirty and 1, (0x82493 and dirty) != 533650)) {
        composer.startDefaults()
        val finalDirty: Int
        // When the caller's bit 1 is set and defaults are still valid, the defaults block is
        // skipped. Otherwise handleOffset takes a fixed constant in place of the argument.
        if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
            composer.skipToGroupEnd()
            // Clearing 0xe000 drops the offset slot's bits from the mask used below.
            finalDirty = dirty and 0xe000.inv()
        } else {
            finalDirty = dirty and 0xe000.inv()
            handleOffset = 9205357640488583168L
        }
        composer.endDefaults()
        val rtl = DirectionMode.Rtl
        val ltr = DirectionMode.Ltr
        val pointsLeft: Boolean
        // For a start handle, pointsLeft is true for LTR without crossing or RTL with crossing; an
        // end handle gets the opposite. For example, a start handle in LTR that has not crossed
        // gives true and uses Widgets.endHandle.
        if (isStart) {
            SelectionKeys.handlePosition
            pointsLeft = direction == ltr && !handlesCrossed || direction == rtl && handlesCrossed
        } else {
            SelectionKeys.handlePosition
            if (direction == ltr && !handlesCrossed || direction == rtl && handlesCrossed) {
                pointsLeft = false
            } else {
                pointsLeft = true
            }
        }
        val side = if (pointsLeft) Widgets.endHandle else Widgets.startHandle
        val stateBits = finalDirty and 0xe
        // Handle semantics are rebuilt when state changes (slot bits equal 4, or instance
        // comparison when bit 8 is set), when isStart changes (slot bits equal 32) or when the
        // computed side flips.
        val invalid = (stateBits == 4 || (finalDirty and 8) != 0 && composer.changedInstance(state)) or
                ((finalDirty and 0x70) == 32) or composer.changedBoolean(pointsLeft)
        var semanticsBlock = composer.rememberedValue()
        if (invalid || semanticsBlock === ComposerSlots.EMPTY) {
            semanticsBlock = HandleSemanticsBlock(state, isStart, pointsLeft)
            composer.updateRememberedValue(semanticsBlock)
        }
        val handleModifier = Semantics.semantics(modifier, false, semanticsBlock as Callback)
        val touch = composer.consume(LocalLookup.touchSettings) as TouchSettings
        resultOffset = handleOffset
        // The content lambda is remembered under a fixed key. Passing 0x180 fills handlePopup's
        // content slot, so it skips its own comparison and treats content as unchanged (0x180 and
        // 0x93 gives 128).
        handlePopup(state, side, ComposeSupport.rememberLambda(1365123137,
                HandleContentBlock(touch, resultOffset, pointsLeft, handleModifier, state), composer), composer, stateBits or 0x180)
    } else {
        composer.skipToGroupEnd()
        resultOffset = handleOffset
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // The restart passes resultOffset, which is the defaulted offset when defaults were
        // evaluated, so a restart sees the same value the body used.
        scope.updateBlock = HandleRestart(state, isStart, direction, handlesCrossed, resultOffset, minTouchTarget, modifier, changed)
    }
}

/**
 * Emits a 25 by 25 spacer whose drawing is cached by drawWithCache and done by HandleDrawBlock.
 * HandleDrawBlock gets the direction resolver and the isLeft flag. modifier is compared only when
 * the caller left its slot empty; resolveDirection and isLeft are always compared.
 */
fun handleIcon(modifier: UiModifier, resolveDirection: Action, isLeft: Boolean, composer: UiComposer, changed: Int) {
    composer.startRestartGroup(2111672474)
    val dirty = (if ((changed and 6) == 0) (if (composer.changed(modifier)) 4 else 2) or changed else changed) or
            (if (composer.changedInstance(resolveDirection)) 32 else 16) or (if (composer.changedBoolean(isLeft)) 256 else 128)
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        SelectionKeys.handlePosition
        Units.spacer(composer, UiSupport.drawWithCache(Sizing.sizeOf(modifier, 25.0f, 25.0f), HandleDrawBlock(resolveDirection, isLeft, 0)))
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.updateBlock = HandleIconRestart(modifier, resolveDirection, isLeft, changed)
    }
}

/**
 * One settings row: a title in 16 sp over a subtitle in 13 sp in the secondary text color, padded
 * 20 by 14. The row is clickable only when onClick is non-null, so a null onClick gives a plain,
 * inert row.
 */
fun settingsItem(title: String, subtitle: String, onClick: Action?, composer: UiComposer, changed: Int) {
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
fun settingsScreen(onSplitProxy: Action, onPurchase: Action, onLicenses: Action, onInvite: Action, onAppleDevices: Action,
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
        val empty = ComposerSlots.EMPTY
        if (flow === empty) {
            flow = SlotSentinel.settingsStore.flowFor(context)
            composer.updateRememberedValue(flow)
        }
        val settingsState = ComposeWidgets.collectAsState(flow as ValueFlow, ProxySettings(), composer)
        // The core version is fetched once per composition lifetime. Any Throwable from
        // Bridge.version() becomes "?", so a failing call still yields a string for the About row.
        var coreVersion = composer.rememberedValue()
        if (coreVersion === empty) {
            val result: Any? = try {
                Bridge.version()
            } catch (e: Throwable) {
                ResultFailure(e)
            }
            coreVersion = (if (result is ResultFailure) "?" else result) as String
            composer.updateRememberedValue(coreVersion)
        }
        val version = coreVersion as String
        val accountState = ComposeWidgets.collectState(AccountRepository.state, composer)
        val configState = ComposeWidgets.collectState(ConfigRepository.state, composer)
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
            MiscSupport.emailDialog(dismiss as Action, composer, 6)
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
        Effects.launched(statusLoader as SuspendBlock, composer, UnitRef.INSTANCE)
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
                "\u6d41\u91cf " + UiSupport.formatBytes(accountInfo.trafficUsed) + " / " + UiSupport.formatBytes(total)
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
            accountSubtitle = CollectionSupport.joinToString(present, " \u00b7 ", null, null, null, 62)
        } else {
            // Without an account, the subtitle shows the loaded status string, or a fixed
            // placeholder until one arrives.
            accountSubtitle = statusState.value as String? ?: "\u52a0\u8f7d\u4e2d\u2026"
        }
        settingsItem(planTitle, accountSubtitle, null, composer, 384)
        // The purchase row appears only when remote config enables "purchase". The two branches
        // use distinct group keys so enabling it later adds a group rather than reusing one.
        if (RemoteConfig.isEnabled(configState.value as RemoteConfig, "purchase")) {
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
                    if (!CommonSupport.areEqual(if (plan != null) plan.planId else null, "trial")) {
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
            settingsItem(purchaseTitle, (configState.value as RemoteConfig)
                    .text("settings.purchaseSubtitle",
                            "\u6708\u4ed8 / \u5b63\u4ed8 / \u5e74\u4ed8 \u00b7 USDT / USDC\uff0c\u652f\u6301\u591a\u6761\u94fe"),
                    onPurchase, composer, (dirty shl 3) and 0x380)
            composer.end(false)
        } else {
            composer.startReplaceGroup(1309986733)
            composer.end(false)
        }
        if (RemoteConfig.isEnabled(configState.value as RemoteConfig, "invite")) {
            composer.startReplaceGroup(1310030443)
            Controls.divider(null, 0.0f, 0L, composer, 0)
            settingsItem("\u9080\u8bf7\u597d\u53cb",
                    (configState.value as RemoteConfig)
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
            emailSubtitle = Concat.of3("\u5df2\u7ed1\u5b9a ", boundEmail,
                    "\uff0c\u6362\u673a\u65f6\u53ef\u7528\u5b83\u627e\u56de\u8d26\u53f7")
        } else {
            emailSubtitle = (configState.value as RemoteConfig)
                    .text("settings.emailUnbound",
                            "\u672a\u7ed1\u5b9a\uff1a\u8bd5\u7528 7 \u5929 / 1 GB\u3002\u7ed1\u5b9a\u540e 30 \u5929 / 6 GB\uff0c\u6362\u673a\u53ef\u627e\u56de\uff1b\u5df2\u6709\u8d26\u53f7\u7684\u90ae\u7bb1\u5728\u6b64\u8f93\u5165\u5373\u53ef\u627e\u56de")
        }
        // The email row opens the dialog only when an account exists, has no email yet and remote
        // config enables "emailBind". In every other case the row gets a null action and is not
        // clickable.
        val emailAction: Action?
        if (accountState.value as AccountInfo? != null) {
            val info = accountState.value as AccountInfo?
            if ((if (info != null) info.email else null) == null && RemoteConfig.isEnabled(configState.value as RemoteConfig, "emailBind")) {
                composer.startReplaceGroup(1310806745)
                var openDialog = composer.rememberedValue()
                if (openDialog === empty) {
                    openDialog = FlagToggle(dialogState, 21)
                    composer.updateRememberedValue(openDialog)
                }
                emailAction = openDialog as Action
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
        // Concat.withCount, and 2 embeds the selected-app count in a template; both counts come
        // from selectedApps.size.
        val ordinal = (settingsState.value as ProxySettings).splitMode.ordinal
        val splitSubtitle: String
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    Failures.noWhenBranch()
                    return
                }
                splitSubtitle = "${(settingsState.value as ProxySettings).selectedApps.size} \u4e2a\u9009\u4e2d\u5e94\u7528\u4e0d\u8d70\u52a0\u901f"
            } else {
                splitSubtitle = Concat.withCount("\u4ec5 ", " \u4e2a\u9009\u4e2d\u5e94\u7528\u8d70\u52a0\u901f",
                        (settingsState.value as ProxySettings).selectedApps.size)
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
                vpnAction as Action, composer, 54)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        // The About subtitle combines a fixed version text with the core version string fetched
        // once above.
        settingsItem("\u5173\u4e8e", "\u7248\u672c 0.5.8 \u00b7 Xray " + version, null, composer, 390)
        Controls.divider(null, 0.0f, 0L, composer, 0)
        val contact = (configState.value as RemoteConfig).supportContact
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
            settingsItem("\u8054\u7cfb\u5ba2\u670d", contact, contactAction as Action, composer, 6)
            Controls.divider(null, 0.0f, 0L, composer, 0)
            composer.end(false)
        }
        val privacyChanged = composer.changedInstance(context)
        var privacyAction = composer.rememberedValue()
        if (privacyChanged || privacyAction === empty) {
            privacyAction = SystemPageAction(context, 1)
            composer.updateRememberedValue(privacyAction)
        }
        settingsItem("\u9690\u79c1\u653f\u7b56", "\u4e0d\u8bb0\u5f55\u4f60\u8bbf\u95ee\u7684\u7f51\u7ad9", privacyAction as Action, composer, 54)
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

/**
 * Builds a Bundle sized for the pairs, whose first elements must be String keys. Each value is
 * stored with the put method for its runtime type. Order matters: Bundle is tested before
 * Parcelable, and CharSequence before Parcelable. For object arrays, the component type decides
 * the method. Any other value throws IllegalArgumentException naming the type and key. A duplicate
 * key keeps the later value.
 */
@Suppress("UNCHECKED_CAST")
fun bundleOf(vararg pairs: ValuePair): Bundle {
    val bundle = Bundle(pairs.size)
    for (pair in pairs) {
        val key = pair.first as String
        val value = pair.second
        // A null value is stored as a null String, which Bundle accepts for any key.
        if (value == null) {
            bundle.putString(key, null)
        } else if (value is Boolean) {
            bundle.putBoolean(key, value)
        } else if (value is Byte) {
            bundle.putByte(key, value.toByte())
        } else if (value is Char) {
            bundle.putChar(key, value)
        } else if (value is Double) {
            bundle.putDouble(key, value.toDouble())
        } else if (value is Float) {
            bundle.putFloat(key, value.toFloat())
        } else if (value is Int) {
            bundle.putInt(key, value.toInt())
        } else if (value is Long) {
            bundle.putLong(key, value.toLong())
        } else if (value is Short) {
            bundle.putShort(key, value.toShort())
        } else if (value is Bundle) {
            bundle.putBundle(key, value)
        } else if (value is CharSequence) {
            bundle.putCharSequence(key, value)
        } else if (value is Parcelable) {
            bundle.putParcelable(key, value)
        } else if (value is BooleanArray) {
            bundle.putBooleanArray(key, value)
        } else if (value is ByteArray) {
            bundle.putByteArray(key, value)
        } else if (value is CharArray) {
            bundle.putCharArray(key, value)
        } else if (value is DoubleArray) {
            bundle.putDoubleArray(key, value)
        } else if (value is FloatArray) {
            bundle.putFloatArray(key, value)
        } else if (value is IntArray) {
            bundle.putIntArray(key, value)
        } else if (value is LongArray) {
            bundle.putLongArray(key, value)
        } else if (value is ShortArray) {
            bundle.putShortArray(key, value)
        } else if (value is Array<*>) {
            val componentType = value.javaClass.componentType!!
            if (Parcelable::class.java.isAssignableFrom(componentType)) {
                bundle.putParcelableArray(key, value as Array<Parcelable>)
            } else if (String::class.java.isAssignableFrom(componentType)) {
                bundle.putStringArray(key, value as Array<String>)
            } else if (CharSequence::class.java.isAssignableFrom(componentType)) {
                bundle.putCharSequenceArray(key, value as Array<CharSequence>)
            } else {
                if (!Serializable::class.java.isAssignableFrom(componentType)) {
                    val canonicalName = componentType.canonicalName
                    throw IllegalArgumentException("Illegal value array type " + canonicalName + " for key \"" + key + "\"")
                }
                bundle.putSerializable(key, value as Serializable)
            }
        } else if (value is Serializable) {
            bundle.putSerializable(key, value)
        } else if (value is IBinder) {
            bundle.putBinder(key, value)
        } else if (value is Size) {
            bundle.putSize(key, value)
        } else {
            if (value !is SizeF) {
                val canonicalName = value.javaClass.canonicalName
                throw IllegalArgumentException("Illegal value type " + canonicalName + " for key \"" + key + "\"")
            }
            bundle.putSizeF(key, value)
        }
    }
    return bundle
}

/**
 * Maps a JVM class name to its Kotlin qualified name and returns null for anything not listed.
 * Primitive names and boxed names map to the same type; for example, "int" and "java.lang.Integer"
 * both give "kotlin.Int". Nested names use the binary form with '$', as in "java.util.Map$Entry".
 */
fun mapToKotlinName(name: String): String? = when (name) {
    "kotlin.jvm.internal.DoubleCompanionObject" -> "kotlin.Double.Companion"
    "java.lang.Integer" -> "kotlin.Int"
    "java.lang.Cloneable" -> "kotlin.Cloneable"
    "java.lang.annotation.Annotation" -> "kotlin.Annotation"
    "java.lang.Comparable" -> "kotlin.Comparable"
    "java.util.Map" -> "kotlin.collections.Map"
    "java.util.Set" -> "kotlin.collections.Set"
    "double" -> "kotlin.Double"
    "kotlin.jvm.internal.ByteCompanionObject" -> "kotlin.Byte.Companion"
    "java.lang.CharSequence" -> "kotlin.CharSequence"
    "java.util.Collection" -> "kotlin.collections.Collection"
    "java.lang.Float" -> "kotlin.Float"
    "java.lang.Short" -> "kotlin.Short"
    "kotlin.jvm.internal.CharCompanionObject" -> "kotlin.Char.Companion"
    "kotlin.jvm.internal.LongCompanionObject" -> "kotlin.Long.Companion"
    "java.util.Map\$Entry" -> "kotlin.collections.Map.Entry"
    "int" -> "kotlin.Int"
    "byte" -> "kotlin.Byte"
    "char" -> "kotlin.Char"
    "long" -> "kotlin.Long"
    "boolean" -> "kotlin.Boolean"
    "java.util.List" -> "kotlin.collections.List"
    "kotlin.jvm.internal.ShortCompanionObject" -> "kotlin.Short.Companion"
    "float" -> "kotlin.Float"
    "short" -> "kotlin.Short"
    "java.lang.Character" -> "kotlin.Char"
    "kotlin.jvm.internal.EnumCompanionObject" -> "kotlin.Enum.Companion"
    "java.lang.Boolean" -> "kotlin.Boolean"
    "java.lang.Byte" -> "kotlin.Byte"
    "java.lang.Enum" -> "kotlin.Enum"
    "java.lang.Long" -> "kotlin.Long"
    "kotlin.jvm.internal.FloatCompanionObject" -> "kotlin.Float.Companion"
    "java.util.Iterator" -> "kotlin.collections.Iterator"
    "java.util.ListIterator" -> "kotlin.collections.ListIterator"
    "kotlin.jvm.internal.StringCompanionObject" -> "kotlin.String.Companion"
    "java.lang.Double" -> "kotlin.Double"
    "java.lang.Number" -> "kotlin.Number"
    "java.lang.Object" -> "kotlin.Any"
    "java.lang.String" -> "kotlin.String"
    "java.lang.Iterable" -> "kotlin.collections.Iterable"
    "kotlin.jvm.internal.BooleanCompanionObject" -> "kotlin.Boolean.Companion"
    "java.lang.Throwable" -> "kotlin.Throwable"
    "kotlin.jvm.internal.IntCompanionObject" -> "kotlin.Int.Companion"
    "kotlin.jvm.functions.Function10" -> "kotlin.Function10"
    "kotlin.jvm.functions.Function11" -> "kotlin.Function11"
    "kotlin.jvm.functions.Function12" -> "kotlin.Function12"
    "kotlin.jvm.functions.Function13" -> "kotlin.Function13"
    "kotlin.jvm.functions.Function14" -> "kotlin.Function14"
    "kotlin.jvm.functions.Function15" -> "kotlin.Function15"
    "kotlin.jvm.functions.Function16" -> "kotlin.Function16"
    "kotlin.jvm.functions.Function17" -> "kotlin.Function17"
    "kotlin.jvm.functions.Function18" -> "kotlin.Function18"
    "kotlin.jvm.functions.Function19" -> "kotlin.Function19"
    "kotlin.jvm.functions.Function20" -> "kotlin.Function20"
    "kotlin.jvm.functions.Function21" -> "kotlin.Function21"
    "kotlin.jvm.functions.Function22" -> "kotlin.Function22"
    "kotlin.jvm.functions.Function0" -> "kotlin.Function0"
    "kotlin.jvm.functions.Function1" -> "kotlin.Function1"
    "kotlin.jvm.functions.Function2" -> "kotlin.Function2"
    "kotlin.jvm.functions.Function3" -> "kotlin.Function3"
    "kotlin.jvm.functions.Function4" -> "kotlin.Function4"
    "kotlin.jvm.functions.Function5" -> "kotlin.Function5"
    "kotlin.jvm.functions.Function6" -> "kotlin.Function6"
    "kotlin.jvm.functions.Function7" -> "kotlin.Function7"
    "kotlin.jvm.functions.Function8" -> "kotlin.Function8"
    "kotlin.jvm.functions.Function9" -> "kotlin.Function9"
    else -> null
}

/**
 * Renders a selection-handle shape into a bitmap shared through HandleCache and returns that
 * bitmap. Each call overwrites the same image, so a returned bitmap changes on the next call. The
 * side length is twice the rounded-up radius; for example, radius 10.3 gives ceil 11 and a size of
 * 22.
 */
fun createHandleBitmap(scope: HandleDrawScope, radius: Float): BitmapImage {
    val size = Math.ceil(radius.toDouble()).toFloat().toInt() * 2
    var cachedBitmap = HandleCache.bitmap
    var cachedCanvas = HandleCache.canvas
    var cachedScope = HandleCache.drawScope
    // The cached bitmap is reused only while it is large enough
    if (cachedBitmap == null || cachedCanvas == null || size > cachedBitmap.bitmap.width || size > cachedBitmap.bitmap.height) {
        cachedBitmap = HandleCache.createBitmap(size, size, 1)
        HandleCache.bitmap = cachedBitmap
        CanvasDefaults.placeholder
        cachedCanvas = CanvasAdapter()
        cachedCanvas.canvas = Canvas(LayoutSupport.asAndroidBitmap(cachedBitmap))
        HandleCache.canvas = cachedCanvas
    }
    if (cachedScope == null) {
        cachedScope = BitmapDrawScope()
        HandleCache.drawScope = cachedScope
    }
    val params = cachedScope.params
    val layoutDirection = scope.owner.layoutDirection
    val image = cachedBitmap.bitmap
    val width = image.width.toFloat()
    val height = image.height.toFloat()
    // Packs two floats into one Long, with the width's raw bits in the high 32 bits and the
    // height's in the low 32. The radius points below are packed the same way.
    val packedSize = (java.lang.Float.floatToRawIntBits(width).toLong() shl 32) or
            (java.lang.Float.floatToRawIntBits(height).toLong() and 0xffffffffL)
    // The shared draw scope's density, direction, canvas and size are saved here and restored
    // after drawing, so other users of that scope see their own values again.
    val previousDensity = params.density
    val previousDirection = params.layoutDirection
    val previousCanvas = params.canvas
    val previousSize = params.size
    params.density = scope
    params.layoutDirection = layoutDirection
    params.canvas = cachedCanvas
    params.size = packedSize
    cachedCanvas.save()
    // First clears the whole cached bitmap, which may be larger than this radius needs. It then
    // draws a rectangle with packed size (radius, radius) and a circle of that radius centred at
    // the packed point (radius, radius).
    DrawCommands.drawRect(cachedScope, ColorDefaults.clearColor, 0L, cachedScope.size(), 58)
    DrawCommands.drawRect(cachedScope, ModifierExtras.color(4278190080L), 0L,
            (java.lang.Float.floatToRawIntBits(radius).toLong() shl 32) or
                    (java.lang.Float.floatToRawIntBits(radius).toLong() and 0xffffffffL), 120)
    DrawCommands.drawCircle(cachedScope, ModifierExtras.color(4278190080L), radius,
            (java.lang.Float.floatToRawIntBits(radius).toLong() shl 32) or
                    (java.lang.Float.floatToRawIntBits(radius).toLong() and 0xffffffffL), null, 120)
    cachedCanvas.restore()
    params.density = previousDensity
    params.layoutDirection = previousDirection
    params.canvas = previousCanvas
    params.size = previousSize
    return cachedBitmap
}

/**
 * Deletes a directory's contents recursively. It returns false when a directory cannot be listed
 * or when any child's deletion reports false. The child call comes before the && check, so every
 * child is still visited after a failure.
 */
fun deleteTree(file: File): Boolean {
    if (file.isDirectory) {
        val files = file.listFiles() ?: return false
        var success = true
        for (child in files) {
            if (deleteTree(child) && success) {
                success = true
            } else {
                success = false
            }
        }
        return success
    }
    file.delete()
    return true
}

/**
 * Plain equality of two Long values.
 */
fun sameValue(first: Long, second: Long): Boolean {
    return first == second
}

fun drawBehind(modifier: UiModifier, block: Callback): UiModifier {
    return modifier.then(DrawBehindElement(block))
}

/**
 * Builds a layer modifier in which mask bits replace arguments with defaults: 4 sets alpha to 1,
 * 0x20 elevation to 0, 0x400 the origin to the center, 0x800 the shape to a rectangle, and 0x4000
 * and 0x8000 the two shadow colors. For example, mask 4 ignores alpha. Scale, translation and
 * rotation stay fixed.
 */
fun graphicsLayer(modifier: UiModifier, alpha: Float, shadowElevation: Float, transformOrigin: Long, shape: ShapeSpec, clip: Boolean,
        ambientShadowColor: Long, spotShadowColor: Long, mask: Int): UiModifier {
    val layerAlpha = if ((mask and 4) != 0) 1.0f else alpha
    val elevation = if ((mask and 0x20) != 0) 0.0f else shadowElevation
    val origin = if ((mask and 0x400) != 0) OriginDefaults.center else transformOrigin
    val layerShape = if ((mask and 0x800) != 0) LayoutSupport.rectShape else shape
    val ambient = if ((mask and 0x4000) != 0) ShadowDefaults.color else ambientShadowColor
    val spot = if ((mask and 0x8000) != 0) ShadowDefaults.color else spotShadowColor
    val compositing = CompositingModes.auto
    return modifier.then(LayerElement(1.0f, 1.0f, layerAlpha, 0.0f, 0.0f, elevation, 0.0f, 0.0f, 0.0f, 8.0f, origin, layerShape, clip,
            ambient, spot, 0, 3, null, compositing))
}

/**
 * Finds key's index in a set whose hashes array is sorted. A binary search lands on some entry
 * with the hash, and neighbouring entries with equal hashes are scanned forward, then backward. If
 * none holds key, it returns end.inv(), where end is the index just past the run of equal hashes.
 * An empty set returns -1.
 */
fun indexOfHash(set: HashedSet, key: Any?, hash: Int): Int {
    val count = set.count
    if (count == 0) {
        return -1
    }
    val found = try {
        CommonSupport.binarySearch(set.hashes, count, hash)
    } catch (e: IndexOutOfBoundsException) {
        // An index error during the search means the arrays changed during the lookup, so it is
        // reported as a concurrent modification.
        throw ConcurrentModificationException()
    }
    if (found < 0 || CommonSupport.areEqual(key, set.values[found])) {
        return found
    }
    // For example, with hashes [3, 5, 5, 5, 9], hash 5 and no matching value, the forward scan
    // stops at 4 and the result is 4.inv() = -5.
    var end = found + 1
    while (end < count && set.hashes[end] == hash) {
        if (CommonSupport.areEqual(key, set.values[end])) {
            return end
        }
        end++
    }
    var start = found - 1
    while (start >= 0 && set.hashes[start] == hash) {
        if (CommonSupport.areEqual(key, set.values[start])) {
            return start
        }
        start--
    }
    return end.inv()
}

/**
 * True when the node's toggle state is not the excluded value and the node has a click or
 * long-click action. A missing toggle state also passes the first test.
 */
fun hasToggleActions(node: SemanticsEntry): Boolean {
    val key = SemanticsProps.toggleState
    val config = node.config
    val state = config.getOrNull(key)
    return !CommonSupport.areEqual(state, UiConstants.excludedValue) &&
            (config.contains(SemanticsActions.onClick) || config.contains(SemanticsActions.onLongClick))
}

/**
 * Sum of the leading and trailing amounts.
 */
fun totalSpacing(info: SpacingInfo): Int {
    return info.leading + info.trailing
}

/**
 * Appends a placement callback element to the modifier chain.
 */
fun onPlaced(modifier: UiModifier, block: Callback): UiModifier {
    return modifier.then(PlacedElement(block))
}

/**
 * Like mapToKotlinName but returns only the simple name. Every companion holder maps to
 * "Companion" and "java.util.Map$Entry" maps to "Entry", so different inputs can give the same
 * result.
 */
fun mapToKotlinSimpleName(name: String): String? = when (name) {
    "kotlin.jvm.internal.DoubleCompanionObject" -> "Companion"
    "java.lang.Integer" -> "Int"
    "java.lang.Cloneable" -> "Cloneable"
    "java.lang.annotation.Annotation" -> "Annotation"
    "java.lang.Comparable" -> "Comparable"
    "java.util.Map" -> "Map"
    "java.util.Set" -> "Set"
    "double" -> "Double"
    "kotlin.jvm.internal.ByteCompanionObject" -> "Companion"
    "java.lang.CharSequence" -> "CharSequence"
    "java.util.Collection" -> "Collection"
    "java.lang.Float" -> "Float"
    "java.lang.Short" -> "Short"
    "kotlin.jvm.internal.CharCompanionObject" -> "Companion"
    "kotlin.jvm.internal.LongCompanionObject" -> "Companion"
    "java.util.Map\$Entry" -> "Entry"
    "int" -> "Int"
    "byte" -> "Byte"
    "char" -> "Char"
    "long" -> "Long"
    "boolean" -> "Boolean"
    "java.util.List" -> "List"
    "kotlin.jvm.internal.ShortCompanionObject" -> "Companion"
    "float" -> "Float"
    "short" -> "Short"
    "java.lang.Character" -> "Char"
    "kotlin.jvm.internal.EnumCompanionObject" -> "Companion"
    "java.lang.Boolean" -> "Boolean"
    "java.lang.Byte" -> "Byte"
    "java.lang.Enum" -> "Enum"
    "java.lang.Long" -> "Long"
    "kotlin.jvm.internal.FloatCompanionObject" -> "Companion"
    "java.util.Iterator" -> "Iterator"
    "java.util.ListIterator" -> "ListIterator"
    "kotlin.jvm.internal.StringCompanionObject" -> "Companion"
    "java.lang.Double" -> "Double"
    "java.lang.Number" -> "Number"
    "java.lang.Object" -> "Any"
    "java.lang.String" -> "String"
    "java.lang.Iterable" -> "Iterable"
    "kotlin.jvm.internal.BooleanCompanionObject" -> "Companion"
    "java.lang.Throwable" -> "Throwable"
    "kotlin.jvm.internal.IntCompanionObject" -> "Companion"
    "kotlin.jvm.functions.Function10" -> "Function10"
    "kotlin.jvm.functions.Function11" -> "Function11"
    "kotlin.jvm.functions.Function12" -> "Function12"
    "kotlin.jvm.functions.Function13" -> "Function13"
    "kotlin.jvm.functions.Function14" -> "Function14"
    "kotlin.jvm.functions.Function15" -> "Function15"
    "kotlin.jvm.functions.Function16" -> "Function16"
    "kotlin.jvm.functions.Function17" -> "Function17"
    "kotlin.jvm.functions.Function18" -> "Function18"
    "kotlin.jvm.functions.Function19" -> "Function19"
    "kotlin.jvm.functions.Function20" -> "Function20"
    "kotlin.jvm.functions.Function21" -> "Function21"
    "kotlin.jvm.functions.Function22" -> "Function22"
    "kotlin.jvm.functions.Function0" -> "Function0"
    "kotlin.jvm.functions.Function1" -> "Function1"
    "kotlin.jvm.functions.Function2" -> "Function2"
    "kotlin.jvm.functions.Function3" -> "Function3"
    "kotlin.jvm.functions.Function4" -> "Function4"
    "kotlin.jvm.functions.Function5" -> "Function5"
    "kotlin.jvm.functions.Function6" -> "Function6"
    "kotlin.jvm.functions.Function7" -> "Function7"
    "kotlin.jvm.functions.Function8" -> "Function8"
    "kotlin.jvm.functions.Function9" -> "Function9"
    else -> null
}

/**
 * Returns an empty modifier unless both the enabled argument and StylusSupport.enabled are true.
 * With withHover, the hover element built on the shared stylusDetector comes before the handler
 * element.
 */
fun stylusHandwriting(enabled: Boolean, withHover: Boolean, onStart: Action): UiModifier {
    val empty: UiModifier = ModifierRoot.empty
    if (enabled && StylusSupport.enabled) {
        val base: UiModifier = if (withHover) StylusHoverElement(stylusDetector) else empty
        return base.then(StylusHandlerElement(onStart))
    }
    return empty
}

/**
 * Appends one element carrying the converter, the value callback, the spec source and the finish
 * callback.
 */
fun converterModifier(modifier: UiModifier, converter: ValueConverter, onValue: Callback, spec: SpecSource, onFinish: Callback): UiModifier {
    return modifier.then(ConverterElement(converter, onValue, spec, onFinish))
}

/**
 * Copies a collection into a new Object array. The reported size is only a first guess: if the
 * iterator yields fewer items the array is trimmed, and if it yields more the array grows. An
 * empty collection or iterator returns the shared EMPTY_OBJECTS.
 */
fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    val empty = EMPTY_OBJECTS
    if (size == 0) {
        return empty
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        return empty
    }
    var result = arrayOfNulls<Any>(size)
    var index = 0
    while (true) {
        val next = index + 1
        result[index] = iterator.next()
        if (next >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            // Growth is about 1.5 times plus one; for example, next = 4 gives (13 ushr 1) = 6. If
            // the result does not exceed next because of overflow, the size is capped at
            // 2147483645, and an array already at the cap throws OutOfMemoryError.
            var newSize = (next * 3 + 1) ushr 1
            if (newSize <= next) {
                newSize = 2147483645
                if (next >= 2147483645) {
                    throw OutOfMemoryError()
                }
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            return Arrays.copyOf(result, next)
        }
        index = next
    }
}

/**
 * Fills the given array when it is large enough; otherwise a new array with the same component
 * type is made by reflection. When the given array has room left over, a null is written after the
 * last element. For example, an array of length 5 and three items gives the items at 0 to 2 and
 * null at 3.
 */
@Suppress("UNCHECKED_CAST")
fun collectionToTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    var index = 0
    // With an empty collection, or an iterator that yields nothing, the given array is returned
    // with slot 0 set to null when it has any slots.
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null
            return array
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<Any?>
            if (size <= array.size) {
                result = array
            } else {
                result = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            }
            while (true) {
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        newSize = 2147483645
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // When the caller's array was used and the iterator ended early, a null marks
                    // the end instead of trimming. A freshly allocated result is trimmed with
                    // copyOf.
                    if (result === array) {
                        array[next] = null
                        return array
                    }
                    return Arrays.copyOf(result, next)
                }
                index = next
            }
        }
        if (array.size > 0) {
            array[0] = null
        }
    }
    return array
}

/**
 * Maps a rectangle from source to target coordinates while keeping its size. The top-left goes
 * through the source's root to window coordinates, then into the target's local space. If either
 * side is detached, the result is BoundsRect.ZERO.
 */
fun transformRect(rect: BoundsRect, source: NodeCoordinates, target: NodeCoordinates): BoundsRect {
    if (source.isAttached() && target.isAttached()) {
        val topLeft = rect.topLeft()
        return Choices.rect(target.windowToLocal(ComposeSupport.findRoot(source).localToWindow(topLeft)), rect.size())
    }
    return BoundsRect.ZERO
}

/**
 * Runs block in the current frame with the given context's thread elements installed, wrapping the
 * continuation in a StackFrameContinuation. The finally block restores the previous thread context
 * as soon as this call returns, whether the block finished, threw or suspended.
 */
suspend fun withContextUndispatched(context: JobContext, value: Any?, countOrElement: Any?, block: SuspendBlock?): Any? {
    val oldValue = Effects.updateThreadContext(context, countOrElement)
    try {
        return suspendCoroutineUninterceptedOrReturn { continuation ->
            val frame = StackFrameContinuation(continuation, context)
            if (block == null) {
                MiscSupport.invokeWrapped(block, value, frame)
            } else {
                block.invoke(value, frame)
            }
        }
    } finally {
        Effects.restoreThreadContext(context, oldValue)
    }
}

/*
 * Gathers unrelated UI helpers behind one small class whose kind byte picks the behaviour.
 * getSafeBounds and toString branch on kind, while the other interface members answer the same for
 * every instance. The companion object holds preset alignments, biases and shared instances for
 * several kinds. defaultFieldColors builds a FieldColors set or reuses one cached on the theme
 * colors. ToggleEffect and ShowOptions are composer-driven: each records which arguments changed
 * as bit flags, lets the composer skip the body when nothing changed, and registers an updater so
 * the same call can be replayed on restart.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.DisplayCutout

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import java.util.ArrayList
import java.util.Locale
import java.util.Objects

import org.json.JSONObject

/**
 * kind selects the branch in getSafeBounds and toString, and every other member ignores it.
 */
class ApiService(
    val kind: Byte,
) : SafeBoundsProvider, Resettable, DrawCacheParams, Cancellable, Equivalence,
    ClearApplicable, DensityProvider, SameAsChecker {
    /**
     * Each Alignment2D preset pairs two coordinates taken from -1, 0 and 1; for example, TopEnd
     * holds (1, -1) and BottomStart holds (-1, 1). Each VariantN is an instance of this class with
     * kind N, and Variant2 is the one that getSafeBounds falls back to.
     */
    companion object {
        val TopStart = Alignment2D(-1f, -1f)
        val TopCenter = Alignment2D(0f, -1f)
        val TopEnd = Alignment2D(1f, -1f)
        val CenterStart = Alignment2D(-1f, 0f)
        val CenterEnd = Alignment2D(1f, 0f)
        val BottomStart = Alignment2D(-1f, 1f)
        val BottomCenter = Alignment2D(0f, 1f)
        val BottomEnd = Alignment2D(1f, 1f)
        val CenterAlignment = Alignment2D(0f, 0f)
        val StartBias = HorizontalBias(-1f)
        val CenterBias = HorizontalBias(0f)
        val NegativeBias = VerticalBias(-1f)
        val ZeroBias = VerticalBias(0f)
        val PositiveBias = VerticalBias(1f)
        val Variant1 = ApiService(1)
        val Variant2 = ApiService(2)
        val Variant3 = ApiService(3)
        val Marker3 = IllegalStateChecks(3)
        val Variant5 = ApiService(5)
        val Variant6 = ApiService(6)
        val SpecialKind16 = SpecialKind(16)
        val Kind12 = Kind(12)
        val Kind13 = Kind(13)
        val Kind14 = Kind(14)
        val Kind15 = Kind(15)
        val Kind0 = Placement(0)
        val Mode0 = Mode(0)
        val Mode1 = Mode(1)
        val Mode2 = Mode(2)
        val Variant8 = ApiService(8)
        val Variant9 = ApiService(9)
        val Variant10 = ApiService(10)
        val Variant11 = ApiService(11)
        val Variant12 = ApiService(12)
        val Variant13 = ApiService(13)
        val LtrDirection = UiDirection.Ltr
        val UnitDensity = UnitSize(1f, 1f)
        val Variant14 = ApiService(14)
        /**
         * All four edges are NaN, so any numeric comparison against this rect's coordinates is
         * false, including comparing it with itself.
         */
        val NaNRect: Bounds =
            Bounds(Float.NaN, Float.NaN, Float.NaN, Float.NaN)
        val Variant16 = ApiService(16)
        val Variant17 = ApiService(17)
        val Variant18 = ApiService(18)
        val Variant19 = ApiService(19)
        val Variant20 = ApiService(20)
        val Variant21 = ApiService(21)
        val Variant22 = ApiService(22)
        val Variant23 = ApiService(23)
        val Variant24 = ApiService(24)
        val Variant25 = ApiService(25)
        val Variant26 = ApiService(26)
        val Variant27 = ApiService(27)
        val Variant28 = ApiService(28)
        val Variant29 = ApiService(29)

        // Field colors cached on the theme colors; rebuilt when the local selection colors change.
        @JvmStatic
        fun defaultFieldColors(composer: UiComposer): FieldColors {
            // The theme's colors object holds the cache, so later calls with the same theme reuse
            // whatever is stored in cachedFieldColors.
            val scheme = composer.consume(Theme.colorsLocal) as ThemeColors
            var cached = scheme.cachedFieldColors
            // When nothing is cached, only an empty replace group is opened here, and the full set
            // is built in the branch below.
            if (cached == null) {
                composer.startReplaceGroup(390452338)
                composer.endGroup(false)
            } else {
                // A cached set is reused only while its selection colors match the ambient ones.
                // Otherwise a copy replaces the cache, holding the ambient selection colors (or
                // the old ones when none are provided) and leaving every other color unchanged.
                val selectionColors = cached.textSelectionColors
                composer.startReplaceGroup(390452339)
                val localSelectionColors = composer.consume(Selection.colorsLocal) as SelectionColors?
                if (selectionColors != localSelectionColors) {
                    cached = FieldColors(
                        cached.focusedTextColor,
                        cached.unfocusedTextColor,
                        cached.disabledTextColor,
                        cached.errorTextColor,
                        cached.focusedContainerColor,
                        cached.unfocusedContainerColor,
                        cached.disabledContainerColor,
                        cached.errorContainerColor,
                        cached.cursorColor,
                        cached.errorCursorColor,
                        localSelectionColors ?: selectionColors,
                        cached.focusedIndicatorColor,
                        cached.unfocusedIndicatorColor,
                        cached.disabledIndicatorColor,
                        cached.errorIndicatorColor,
                        cached.focusedLeadingIconColor,
                        cached.unfocusedLeadingIconColor,
                        cached.disabledLeadingIconColor,
                        cached.errorLeadingIconColor,
                        cached.focusedTrailingIconColor,
                        cached.unfocusedTrailingIconColor,
                        cached.disabledTrailingIconColor,
                        cached.errorTrailingIconColor,
                        cached.focusedLabelColor,
                        cached.unfocusedLabelColor,
                        cached.disabledLabelColor,
                        cached.errorLabelColor,
                        cached.focusedPlaceholderColor,
                        cached.unfocusedPlaceholderColor,
                        cached.disabledPlaceholderColor,
                        cached.errorPlaceholderColor,
                        cached.focusedSupportingTextColor,
                        cached.unfocusedSupportingTextColor,
                        cached.disabledSupportingTextColor,
                        cached.errorSupportingTextColor,
                        cached.focusedPrefixColor,
                        cached.unfocusedPrefixColor,
                        cached.disabledPrefixColor,
                        cached.errorPrefixColor,
                        cached.focusedSuffixColor,
                        cached.unfocusedSuffixColor,
                        cached.disabledSuffixColor,
                        cached.errorSuffixColor,
                    )
                    scheme.cachedFieldColors = cached
                }
                composer.endGroup(false)
            }
            // This branch builds the set fresh from the theme tokens. The four container colors
            // are transparent. Disabled text, icons, labels, placeholder, supporting text, prefix
            // and suffix are drawn at 0.38 alpha, and the disabled outline at 0.12. Placeholder,
            // prefix and suffix each use a single token for all their enabled states.
            if (cached == null) {
                composer.startReplaceGroup(-1788321191)
                val colors = FieldColors(
                    Theme.colorFor(scheme, FieldTokens.FocusedText),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedText),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledText)),
                    Theme.colorFor(scheme, FieldTokens.ErrorText),
                    ColorValue.Transparent,
                    ColorValue.Transparent,
                    ColorValue.Transparent,
                    ColorValue.Transparent,
                    Theme.colorFor(scheme, FieldTokens.Cursor),
                    Theme.colorFor(scheme, FieldTokens.ErrorCursor),
                    composer.consume(Selection.colorsLocal) as SelectionColors,
                    Theme.colorFor(scheme, FieldTokens.FocusedOutline),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedOutline),
                    ColorValue.withAlpha(0.12f, Theme.colorFor(scheme, FieldTokens.DisabledOutline)),
                    Theme.colorFor(scheme, FieldTokens.ErrorOutline),
                    Theme.colorFor(scheme, FieldTokens.FocusedLeadingIcon),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedLeadingIcon),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledLeadingIcon)),
                    Theme.colorFor(scheme, FieldTokens.ErrorLeadingIcon),
                    Theme.colorFor(scheme, FieldTokens.FocusedTrailingIcon),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedTrailingIcon),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledTrailingIcon)),
                    Theme.colorFor(scheme, FieldTokens.ErrorTrailingIcon),
                    Theme.colorFor(scheme, FieldTokens.FocusedLabel),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedLabel),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledLabel)),
                    Theme.colorFor(scheme, FieldTokens.ErrorLabel),
                    Theme.colorFor(scheme, FieldTokens.Placeholder),
                    Theme.colorFor(scheme, FieldTokens.Placeholder),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledText)),
                    Theme.colorFor(scheme, FieldTokens.Placeholder),
                    Theme.colorFor(scheme, FieldTokens.FocusedSupportingText),
                    Theme.colorFor(scheme, FieldTokens.UnfocusedSupportingText),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.DisabledSupportingText)),
                    Theme.colorFor(scheme, FieldTokens.ErrorSupportingText),
                    Theme.colorFor(scheme, FieldTokens.Prefix),
                    Theme.colorFor(scheme, FieldTokens.Prefix),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.Prefix)),
                    Theme.colorFor(scheme, FieldTokens.Prefix),
                    Theme.colorFor(scheme, FieldTokens.Suffix),
                    Theme.colorFor(scheme, FieldTokens.Suffix),
                    ColorValue.withAlpha(0.38f, Theme.colorFor(scheme, FieldTokens.Suffix)),
                    Theme.colorFor(scheme, FieldTokens.Suffix),
                )
                // The new set is stored before returning, so the next call takes the cached path.
                scheme.cachedFieldColors = colors
                composer.endGroup(false)
                return colors
            }
            // Cached path: returns the existing set or the copy just rebuilt above.
            composer.startReplaceGroup(-1788515437)
            composer.endGroup(false)
            return cached
        }
    }
    /**
     * Every kind reports the same unit density (1, 1) for drawing, unlike getDensity, which reads
     * the device.
     */
    override fun getDrawDensity(): DensitySpec {
        return UnitDensity
    }
    override fun onReset() {
    }
    /**
     * Returns the same fixed Long for every kind.
     */
    override fun getUnspecifiedSize(): Long {
        return 9205357640488583168L
    }
    /**
     * Delegates straight to the given state, and the instance's kind plays no part.
     */
    override fun applyClear(pm: ClearableState) {
        pm.clear()
    }
    override fun cancel() {
    }

    /**
     * Three strategies are picked by kind. Kind 1 measures from the display. Kind 2 reads the
     * window configuration by reflection and then widens the rect for the navigation bar and the
     * cutout. Any other kind asks for the window bounds and falls back to kind 2.
     */
    override fun getSafeBounds(activity: Activity): Rect {
        return when (kind.toInt()) {
            1 -> {
                val rect = Rect()
                // getRectSize may leave out the navigation bar, and the checks below add it back.
                val _defaultDisplay = activity.windowManager.defaultDisplay
                _defaultDisplay.getRectSize(rect)
                // Outside multi-window mode, the navigation bar height is added to whichever edge
                // then meets the real screen size. For example, with bottom 2280, a bar of 120 and
                // a real height of 2400, the bottom becomes 2400. If the bottom doesn't match, the
                // right edge is tried the same way.
                if (!activity.isInMultiWindowMode) {
                    val point = Point()
                    _defaultDisplay.getRealSize(point)
                    val resources = activity.resources
                    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    // A missing resource gives identifier 0, so no height is added.
                    val d: Int = if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
                    val i1 = rect.bottom + d
                    if (i1 == point.y) {
                        rect.bottom = i1
                    } else {
                        val i2 = rect.right + d
                        if (i2 == point.x) {
                            rect.right = i2
                        }
                    }
                }
                rect
            }
            2 -> {
                val rect = Rect()
                val configuration = activity.resources.configuration
                // The windowConfiguration field and its getters are reached by reflection. In
                // multi-window mode the window bounds are taken, and otherwise getAppBounds is
                // used.
                try {
                    val windowConfigurationField = Configuration::class.java.getDeclaredField("windowConfiguration")
                    windowConfigurationField.isAccessible = true
                    val windowConfiguration = windowConfigurationField[configuration]
                    if (activity.isInMultiWindowMode) {
                        val getBoundsMethod = windowConfiguration.javaClass.getDeclaredMethod("getBounds")
                        val returnValue = getBoundsMethod.invoke(windowConfiguration)
                        rect.set(returnValue as Rect)
                    } else {
                        val getAppBoundsMethod = windowConfiguration.javaClass.getDeclaredMethod("getAppBounds")
                        val returnValue = getAppBoundsMethod.invoke(windowConfiguration)
                        rect.set(returnValue as Rect)
                    }
                } catch (t: Exception) {
                    when (t) {
                        is NoSuchFieldException, is NoSuchMethodException, is IllegalAccessException, is InvocationTargetException -> {
                            Log.w(SafeBoundsProvider.TAG, t)
                            activity.windowManager.defaultDisplay.getRectSize(rect)
                        }
                        else -> {
                            throw t
                        }
                    }
                }
                val _defaultDisplay = activity.windowManager.defaultDisplay
                val point = Point()
                _defaultDisplay.getRealSize(point)
                if (!activity.isInMultiWindowMode) {
                    val resources = activity.resources
                    val i = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    val d: Int = if (i > 0) resources.getDimensionPixelSize(i) else 0
                    val i1 = rect.bottom + d
                    if (i1 == point.y) {
                        rect.bottom = i1
                    } else {
                        val i2 = rect.right + d
                        if (i2 == point.x) {
                            rect.right = i2
                        } else if (rect.left == d) {
                            rect.left = 0
                        }
                    }
                }
                // Cutout handling runs only outside multi-window mode, and only while the rect is
                // still smaller than the real display in either direction.
                if ((rect.width() < point.x || rect.height() < point.y) && !activity.isInMultiWindowMode) {
                    var displayCutout: DisplayCutout? = null
                    try {
                        // The cutout is read from a DisplayInfo that the display fills in. On any
                        // listed reflection failure it stays null, and the rect is returned as it
                        // is.
                        val displayInfoClass = Class.forName("android.view.DisplayInfo")
                        val displayInfoClassConstructor = displayInfoClass.getConstructor()
                        displayInfoClassConstructor.isAccessible = true
                        val displayInfo = displayInfoClassConstructor.newInstance()
                        val getDisplayInfoMethod = _defaultDisplay.javaClass.getDeclaredMethod("getDisplayInfo", displayInfo.javaClass)
                        getDisplayInfoMethod.isAccessible = true
                        getDisplayInfoMethod.invoke(_defaultDisplay, displayInfo)
                        val displayCutoutField = displayInfo.javaClass.getDeclaredField("displayCutout")
                        displayCutoutField.isAccessible = true
                        val cutoutValue = displayCutoutField[displayInfo]
                        if (cutoutValue is DisplayCutout) {
                            displayCutout = cutoutValue
                        }
                    } catch (e: Exception) {
                        when (e) {
                            is ClassNotFoundException, is NoSuchMethodException, is NoSuchFieldException, is IllegalAccessException, is InvocationTargetException, is InstantiationException -> {
                                Log.w(SafeBoundsProvider.TAG, e)
                            }
                            else -> {
                                throw e
                            }
                        }
                    }
                    // Each edge whose gap to the screen edge equals the matching safe inset is
                    // pushed out to the screen edge. With real width 1080, right 1000 and
                    // safeInsetRight 80, right becomes 1080; a left of 80 with safeInsetLeft 80
                    // becomes 0.
                    if (displayCutout != null) {
                        if (rect.left == displayCutout.safeInsetLeft) {
                            rect.left = 0
                        }
                        if (point.x - rect.right == displayCutout.safeInsetRight) {
                            rect.right += displayCutout.safeInsetRight
                        }
                        if (rect.top == displayCutout.safeInsetTop) {
                            rect.top = 0
                        }
                        if (point.y - rect.bottom == displayCutout.safeInsetBottom) {
                            rect.bottom += displayCutout.safeInsetBottom
                        }
                    }
                }
                rect
            }
            else -> {
                // Other kinds take the window bounds whether or not the activity is in
                // multi-window mode, and copy them into a new Rect.
                val configuration = activity.resources.configuration
                val bounds = try {
                    val windowConfigurationField = Configuration::class.java.getDeclaredField("windowConfiguration")
                    windowConfigurationField.isAccessible = true
                    val windowConfiguration = windowConfigurationField[configuration]
                    val getBoundsMethod = windowConfiguration.javaClass.getDeclaredMethod("getBounds")
                    val returnValue = getBoundsMethod.invoke(windowConfiguration)
                    Rect(returnValue as Rect)
                } catch (t: Exception) {
                    when (t) {
                        is NoSuchFieldException, is NoSuchMethodException, is IllegalAccessException, is InvocationTargetException -> {
                            Log.w(SafeBoundsProvider.TAG, t)
                            // A reflection failure delegates to the kind 2 strategy, so the
                            // navigation bar and cutout adjustments apply only on this fallback.
                            Variant2.getSafeBounds(activity)
                        }
                        else -> {
                            throw t
                        }
                    }
                }
                bounds
            }
        }
    }
    /**
     * Left-to-right for every kind.
     */
    override val layoutDirection: UiDirection
        get() = LtrDirection
    /**
     * Density comes from the context's display metrics, not from UnitDensity.
     */
    override fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * Draws a box with a border and a fill, whose colors and border width follow the displayed
     * flag and the focus state read from interactionSource. Border width and color animate only
     * while displayed; the fill color is always animated.
     */
    fun ToggleEffect(
        displayed: Boolean,
        interactionSource: InteractionFlow,
        modifier: UiModifier,
        colors: FieldColors,
        shape: ShapeSpec,
        width: Float,
        height: Float,
        composer: UiComposer,
        changed: Int,
        defaults: Int,
    ) {
        var currentWidth = width
        var currentHeight = height
        composer.startRestartGroup(1035477640)
        // Each argument gets a bit field in dirty, with the higher value meaning changed and the
        // lower meaning unchanged. For example, displayed changed, the constant false unchanged
        // and interactionSource unchanged give 4 or 16 or 128 = 148, which is then combined with
        // the caller's changed bits.
        var dirty = (if (composer.changedBoolean(displayed)) 4 else 2) or changed or
            (if (composer.changedBoolean(false)) 32 else 16) or
            (if (composer.changed(interactionSource)) 256 else 128)
        val modifierDefaulted = defaults and 8
        var currentModifier = modifier
        // Bit 8 of defaults marks the modifier as omitted. It then gets the 0xc00 bits without
        // asking the composer, and it is replaced with EmptyModifier further down.
        if (modifierDefaulted != 0) {
            dirty = dirty or 0xc00
        } else if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (composer.changed(modifier)) 2048 else 1024)
        }
        dirty = dirty or (if (composer.changed(colors)) 16384 else 8192) or
            (if (composer.changed(shape)) 131072 else 65536)
        // Width and height are compared only when the caller hasn't already supplied their bits,
        // and only if they aren't defaulted through bits 0x40 and 0x80.
        if ((0x180000 and changed) == 0) {
            dirty = dirty or (if ((defaults and 0x40) == 0 && composer.changedFloat(currentWidth)) 1048576 else 524288)
        }
        if ((0xc00000 and changed) == 0) {
            dirty = dirty or (if ((defaults and 0x80) == 0 && composer.changedFloat(currentHeight)) 8388608 else 4194304)
        }
        // The composer decides from dirty whether the body must run; when it doesn't, the call
        // skips to the group end.
        if (composer.shouldExecute(dirty and 1, (0x2492493 and dirty) != 38347922)) {
            composer.startDefaults()
            // On a restart with valid defaults, the passed arguments are kept and only the dirty
            // bits of defaulted width and height are cleared. Otherwise omitted arguments take
            // their defaults: EmptyModifier, width 2.0 and height 1.0.
            if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                composer.skipToGroupEnd()
                if ((defaults and 0x40) != 0) {
                    dirty = dirty and 0x380000.inv()
                }
                if ((defaults and 0x80) != 0) {
                    dirty = dirty and 0x1c00000.inv()
                }
            } else {
                if (modifierDefaulted != 0) {
                    currentModifier = EmptyModifier
                }
                if ((defaults and 0x40) != 0) {
                    dirty = dirty and 0x380000.inv()
                    currentWidth = 2.0f
                }
                if ((defaults and 0x80) != 0) {
                    dirty = dirty and 0x1c00000.inv()
                    currentHeight = 1.0f
                }
            }
            composer.endDefaults()
            // Focus state is collected from interactionSource, passing its dirty bits shifted into
            // the low field.
            val state = Anim.collectFocusState(interactionSource, composer, (dirty shr 6) and 0xe).value as Boolean
            // The border color is disabled when not displayed, and otherwise focused or unfocused
            // depending on the focus state.
            val targetColor = if (!displayed) {
                colors.disabledIndicatorColor
            } else if (state) {
                colors.focusedIndicatorColor
            } else {
                colors.unfocusedIndicatorColor
            }
            val effectsSpeed = Speed.FastEffects
            val currentColor = Anim.motionSpec(effectsSpeed, composer)
            val colorState: ValueState
            if (displayed) {
                composer.startReplaceGroup(-1674507999)
                colorState = ColorAnim.animateColor(targetColor, currentColor, composer, 0, 12)
                composer.endGroup(false)
            } else {
                composer.startReplaceGroup(-1674427244)
                colorState = FieldSupport.rememberUpdated(ColorValue(targetColor), composer)
                composer.endGroup(false)
            }
            val spatialMotionSpec = Anim.motionSpec(Speed.FastSpatial, composer)
            val widthState: ValueState
            if (displayed) {
                composer.startReplaceGroup(-1674245832)
                // The border width animates to width when focused and to height otherwise, so with
                // both defaulted, focus gives 2.0 and no focus gives 1.0. When not displayed,
                // height is used without animation.
                widthState = Springs.animateDp(if (state) currentWidth else currentHeight, spatialMotionSpec, composer)
                composer.endGroup(false)
            } else {
                composer.startReplaceGroup(-1674063769)
                widthState = FieldSupport.rememberUpdated(DpValue(currentHeight), composer)
                composer.endGroup(false)
            }
            val strokeWidth = (widthState.value as DpValue).value
            val strokeColor = (colorState.value as ColorValue).value
            // Width and color are wrapped into one remembered StrokeSpec, which the border
            // modifier below reads.
            val strokeState = FieldSupport.rememberUpdated(StrokeSpec(strokeWidth, SolidBrush(strokeColor)), composer)
            val containerColor = if (!displayed) {
                colors.disabledContainerColor
            } else if (state) {
                colors.focusedContainerColor
            } else {
                colors.unfocusedContainerColor
            }
            val _colorAnim = ColorAnim.animateColor(containerColor, Anim.motionSpec(effectsSpeed, composer), composer, 0, 12)
            val sizeValue = strokeState.value as StrokeSpec
            // The border is added to the modifier chain before the fill. The fill receives the
            // animated container color as a property reference rather than its current value.
            val bordered = currentModifier.then(BorderElement(sizeValue.width, sizeValue.brush, shape))
            val colorSupplier = ColorSupplier(_colorAnim::value)
            BoxLayout.box(DrawModifiers.withDrawing(bordered, DrawCallbacks(shape, colorSupplier, 28)), composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
        val endRestartGroup = composer.endRestartGroup()
        // The updater captures the resolved modifier, width and height, so a replay runs with the
        // defaults already applied.
        if (endRestartGroup != null) {
            endRestartGroup.updateBlock = ToggleUpdater(this, displayed, interactionSource, currentModifier, colors, shape, currentWidth, currentHeight, changed, defaults)
        }
    }

    /**
     * Builds a decoration box around targetState's text. The text is remembered as a RichText with
     * an identity index mapping, an optional slot is wrapped, the padding is chosen, and
     * everything is passed to FieldSupport.decorationBox with the changed bits repacked.
     */
    fun ShowOptions(
        targetState: String,
        enterTransition: ComposableSlot,
        enableDismiss: Boolean,
        enableExit: Boolean,
        labels: TextTransform,
        labelColor: InteractionFlow,
        exitTransitionProvider: ComposableSlot?,
        progressSlot: ComposableSlot?,
        optionsPadding: FieldColors,
        iconColor: Padding,
        selectedOption: SlotLambda,
        composer: UiComposer,
        changed: Int,
    ) {
        composer.startRestartGroup(-1732281618)
        // Bits already supplied by the caller are reused. Each remaining argument is compared by
        // the composer; for example, enterTransition sets 32 if its instance changed and 16
        // otherwise.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(targetState)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changedInstance(enterTransition)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or (if (composer.changedBoolean(enableDismiss)) 256 else 128)
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (composer.changedBoolean(enableExit)) 2048 else 1024)
        }
        if ((changed and 0x6000) == 0) {
            dirty = dirty or (if (composer.changed(labels)) 16384 else 8192)
        }
        if ((changed and 0x30000) == 0) {
            dirty = dirty or (if (composer.changed(labelColor)) 131072 else 65536)
        }
        if ((changed and 0x180000) == 0) {
            dirty = dirty or (if (composer.changedBoolean(false)) 1048576 else 524288)
        }
        if ((changed and 0xc00000) == 0) {
            dirty = dirty or (if (composer.changedInstance(exitTransitionProvider)) 8388608 else 4194304)
        }
        if ((changed and 0x6000000) == 0) {
            dirty = dirty or (if (composer.changedInstance(progressSlot)) 67108864 else 33554432)
        }
        if ((changed and 0x30000000) == 0) {
            dirty = dirty or (if (composer.changedInstance(null)) 536870912 else 268435456)
        }
        // dirty1 covers the trailing parameters, most of them fixed nulls, plus optionsPadding.
        // Its constant bits are set without asking the composer.
        var dirty1 = 0xd80000 or (if (composer.changedInstance(null)) 4 else 2) or
            (if (composer.changedInstance(null)) 32 else 16) or
            (if (composer.changedInstance(null)) 256 else 128) or
            (if (composer.changedInstance(null)) 2048 else 1024) or
            (if (composer.changed(optionsPadding)) 16384 else 8192) or 0x10000
        val currentPadding: Padding
        if (composer.shouldExecute(dirty and 1, (dirty and 0x12492493) != 306783378 || (0x492493 and dirty1) != 4793490)) {
            composer.startDefaults()
            // On a restart with valid defaults the passed iconColor is kept as the padding.
            // Otherwise 16 on every side replaces it.
            if ((changed and 1) != 0 && !composer.defaultsInvalid()) {
                composer.skipToGroupEnd()
                dirty1 = dirty1 and 0x70000.inv()
                currentPadding = iconColor
            } else {
                currentPadding = FixedPadding(16.0f, 16.0f, 16.0f, 16.0f)
                dirty1 = dirty1 and 0x70000.inv()
            }
            composer.endDefaults()
            // The remembered text is rebuilt when targetState's bits read changed (4), when
            // labels' bits read changed (16384), or when nothing was remembered yet.
            val invalid = ((dirty and 0xe000) == 16384) or ((dirty and 0xe) == 4)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === ComposerEmpty.value) {
                val richText = RichText(targetState)
                remembered = TransformedValue(richText, IndexMapping.identity)
                composer.updateRememberedValue(remembered)
            }
            val label = (remembered as TransformedValue).richText.text
            val decoration = DecorationConfig()
            val enterTransitionOrNull: SlotLambda?
            if (exitTransitionProvider == null) {
                composer.startReplaceGroup(1927058812)
                composer.endGroup(false)
                enterTransitionOrNull = null
            } else {
                composer.startReplaceGroup(1927058813)
                enterTransitionOrNull = SlotLambdas.rememberSlot(-1459717586, WrappedSlot(exitTransitionProvider, 1), composer)
                composer.endGroup(false)
            }
            // The shifts move each argument's bits to its position in decorationBox's parameter
            // list. For instance, (dirty shl 3) and 0x380 moves enterTransition's bits from 0x70
            // to 0x380.
            val shifted = dirty shr 9
            val shifted1 = dirty1 shl 21
            FieldSupport.decorationBox(
                label, enterTransition, decoration, enterTransitionOrNull, progressSlot, enableExit, enableDismiss,
                labelColor, currentPadding, optionsPadding, selectedOption, composer,
                ((dirty shl 3) and 0x380) or 6 or (shifted and 0x70000) or (shifted and 0x380000) or
                    (shifted1 and 0x1c00000) or (shifted1 and 0xe000000) or (shifted1 and 0x70000000),
                (shifted and 0x1c00) or ((dirty1 shr 9) and 0xe) or ((dirty shr 6) and 0x70) or (dirty and 0x380) or
                    ((dirty shr 3) and 0xe000) or ((dirty1 shl 6) and 0x380000) or 0xc00000,
            )
        } else {
            composer.skipToGroupEnd()
            // When the body is skipped, the passed padding is what the updater receives.
            currentPadding = iconColor
        }
        val endRestartGroup = composer.endRestartGroup()
        if (endRestartGroup != null) {
            endRestartGroup.updateBlock = ShowUpdater(this, targetState, enterTransition, enableDismiss, enableExit, labels, labelColor, exitTransitionProvider, progressSlot, optionsPadding, currentPadding, selectedOption, changed)
        }
    }

    /**
     * Every pair is reported as not equivalent regardless of kind, so a value compared this way
     * always counts as changed.
     */
    override fun isEquivalent(a: Any?, b: Any?): Boolean {
        return false
    }
    /**
     * Like isEquivalent, this always reports a difference, for any inputs and any kind.
     */
    override fun isSameAs(newInputs: Any?, prevRememberedValue: Any?): Boolean {
        return false
    }
    /**
     * Kind 24 returns the name NeverEqualPolicy, and every other kind uses the default Object
     * string.
     */
    override fun toString(): String {
        return when (kind.toInt()) {
            24 -> {
                """NeverEqualPolicy"""
            }
            else -> {
                super.toString()
            }
        }
    }
}

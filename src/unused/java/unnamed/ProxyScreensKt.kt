// Library members that R8 merged into ProxyScreensKt.kt; no built code calls them (moved unchanged).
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

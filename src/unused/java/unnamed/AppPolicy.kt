/*
 * Gathers several unrelated helpers in one class, with a `kind` byte choosing how some of them
 * behave. Through its interfaces it acts as an equality policy (identity for kind 1,
 * EqualityChecks otherwise), a centering arrangement, a window-size source, and a scale strategy.
 * Its other members draw a drawable inside a restartable composer group, combine packed float
 * sizes, and store unrecognised protobuf fields by tag. The companion holds preset instances and a
 * preference serializer pair: readPreferences turns a proto stream into a frozen PreferenceMap,
 * and writePreferences encodes a map back into a proto written through a buffer of at most 4096
 * bytes.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.WindowManager
import java.io.FileInputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * `kind` is fixed at construction and is read only by areEqual and toString. Every other method
 * works the same for any kind.
 */
class AppPolicy(@JvmField val kind: Byte) : EquivalencePolicy, ScaleStrategy, WindowMetricsSource, SpacedArrangement,
    IconPainter, HorizontalArrangement, VerticalArrangement {
    /**
     * The no-argument constructor uses kind 22, which toString does not name, so it prints the
     * default object string.
     */
    constructor() : this(22) {
        IndexedMap(16)
        val emptyGroup = HashGroups.emptyGroup
        HashedSet()
    }

    override fun getDefaultScale(): Float = 0.0f

    /**
     * Children are centered inside totalSize. For any direction other than Ltr, placement is
     * reversed by passing true to placeCenter.
     */
    override fun arrangeHorizontally(
        density: ScreenDensity,
        totalSize: Int,
        sizes: IntArray,
        direction: ReadingDirection,
        outPositions: IntArray
    ) {
        if (direction == ReadingDirection.Ltr) {
            ArrangementMath.placeCenter(totalSize, sizes, outPositions, false)
        } else {
            ArrangementMath.placeCenter(totalSize, sizes, outPositions, true)
        }
    }

    /**
     * Kind 1 compares by reference. Every other kind, including the structural preset, delegates
     * to EqualityChecks.
     */
    override fun areEqual(a: Any?, b: Any?): Boolean {
        return when (kind) {
            1.toByte() -> a === b
            else -> EqualityChecks.areEqual(a, b)
        }
    }

    override fun computeWindowSize(context: Context, densitySource: DensityCalculator): WindowMetricsInfo? {
        // Unwrap to the nearest Activity or InputMethodService; any other chain falls back to the given context
        var baseContext = context
        // Each step moves one wrapper inward. The loop stops at the first Activity or
        // InputMethodService. If it reaches something that is not a ContextWrapper, it resets to
        // the caller's context, so a plain Application context ends up as itself. A wrapper whose
        // base is null stops the loop on that wrapper.
        while (true) {
            if (baseContext !is ContextWrapper) {
                baseContext = context
                break
            }
            if (baseContext is Activity || baseContext is InputMethodService) {
                break
            }
            baseContext = baseContext.baseContext ?: break
        }

        if (baseContext is Activity) {
            // The bounds calculator depends on the platform level
            val sdk = Build.VERSION.SDK_INT
            // For example, a device on SDK 29 uses API_29, while SDK 30 and above all use
            // ModernBoundsCalculator.
            val metrics = (if (sdk >= 30) ModernBoundsCalculator.INSTANCE
            else if (sdk >= 29) LegacyBoundsCalculator.API_29
            else if (sdk >= 28) LegacyBoundsCalculator.API_28
            else LegacyBoundsCalculator.BASE).currentBounds(baseContext)
            val bounds = WindowBounds(metrics)

            val density = densitySource.densityOf(baseContext)

            return WindowMetricsInfo(bounds, density)
        } else if (baseContext is InputMethodService || baseContext is Application) {
            // This branch queries the caller's original context, not the unwrapped one.
            // getRealSize reports the full display, including areas taken by system bars.
            @Suppress("DEPRECATION")
            val display = (context.getSystemService(Context.WINDOW_SERVICE)
                  as WindowManager).defaultDisplay

            // the display size is same as the physical screen size
            val size = Point()
            display.getRealSize(size)
            val bounds = Rect(0, 0, size.x, size.y)

            val density = densitySource.densityOf(context)

            return WindowMetricsInfo(bounds, density)
        } else {
            // Any other context ends here. If illegalArgument returns instead of throwing, the
            // caller gets null.
            Checks.illegalArgument(
                  "Must provide a UiContext or Application Context"
            )
            return null
        }
    }

    /**
     * Unlike arrangeHorizontally, this always centers without reversing.
     */
    override fun onNestedPreScroll(totalSize: Int, density: ScreenDensity, sizes: IntArray, outPositions: IntArray) {
        ArrangementMath.placeCenter(totalSize, sizes, outPositions, false)
    }

    /**
     * Draws the drawable to fill its area inside a restartable group. Bit 4 of `dirty` marks a
     * changed drawable and bit 2 marks an unchanged one, merged with the caller's `changed` flags.
     * For example, with changed=0 and the same drawable, dirty=2 and (dirty and 3)==2, so
     * shouldExecute may skip the body.
     */
    fun drawIcon(drawable: Drawable, composer: UiComposer, changed: Int) {
        composer.startRestartGroup(257732500)
        val dirty = (if (composer.changed(drawable)) 4 else 2) or changed
        if (composer.shouldExecute(dirty and 1, (dirty and 3) != 2)) {
            val modifier = SizeModifiers.fill(ModifierRoot.INSTANCE, FillDefaults.FULL)
            val drawableChanged = composer.changed(drawable)
            // The draw lambda is cached in the composer slot and rebuilt only when the drawable
            // changes or the slot is still empty. This keeps the same callback instance across
            // recompositions.
            var remembered = composer.rememberedValue()
            if (drawableChanged || remembered == ComposerSlots.EMPTY) {
                remembered = DrawLambda(drawable, 19.toByte())
                composer.updateRememberedValue(remembered)
            }
            CanvasBox.render(DrawModifiers.drawBehind(modifier, remembered as UnaryCallback), composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
        // When the group can restart, the restart block captures the same drawable and flags so
        // the call can be replayed later.
        composer.endRestartGroup()?.let {
            it.restartBlock = RestartLambda(
                  15.toByte(),
                  changed, this, drawable
            )
        }
    }


    /**
     * Divides the container by the given size on each axis and keeps the smaller ratio, packed
     * into both halves of the result. For example, a 200x100 container over a 100x100 size gives 2
     * and 1, so the result is (1, 1).
     */
    fun scaleRatio(scaleFactor: Long, containerSize: Long): Long {
        // Sizes are packed as two floats: width in the high 32 bits, height in the low 32 bits
        val scaleFactorX = Float.fromBits((containerSize shr 32).toInt()) / Float.fromBits((scaleFactor shr 32).toInt())
        val scaleFactorY = Float.fromBits((containerSize and 0xffffffffL).toInt()) /
              Float.fromBits((scaleFactor and 0xffffffffL).toInt())

        val scale = min(scaleFactorX, scaleFactorY)
        return (scale.toRawBits().toLong() shl 32) or (scale.toRawBits().toLong() and 0xffffffffL)
    }


    /**
     * The shared EMPTY store is never written to. A message still pointing at it gets its own
     * mutable store with room for 8 entries before the returned store is used.
     */
    fun getUnknownFields(message: Any): UnknownFieldStore {
        val protoMessage = message as ProtoMessage
        if (protoMessage.unknownFields === UnknownFieldStore.EMPTY) {
            protoMessage.unknownFields = UnknownFieldStore(0, IntArray(8), arrayOfNulls<Any>(8), true)
        }
        return protoMessage.unknownFields
    }

    @Throws(IOException::class)
    fun parseUnknownField(depth: Int, reader: ProtoFieldReader, target: Any?): Boolean {
        val input = reader.input as CodedInput
        val tag: Int = reader.tag
        val fieldNumber = tag ushr 3

        // The low three bits of the tag hold the wire type
        return when (tag and 7) {
            // Wire types 0, 1 and 5 go through requireWireType before the matching fixed or varint
            // read.
            0 -> {
                reader.requireWireType(0)
                val value: Long = input.readUInt64()
                val fields = target as UnknownFieldStore
                fields.storeField(fieldNumber shl 3, value)
                true
            }
            1 -> {
                reader.requireWireType(1)
                val value = input.readFixed64()
                val fields = target as UnknownFieldStore
                fields.storeField(fieldNumber shl 3 or 1, value)
                true
            }
            2 -> {
                val bytes: ImmutableBytes = reader.readBytes()
                val fields = target as UnknownFieldStore
                fields.storeField(fieldNumber shl 3 or 2, bytes)
                true
            }
            // A start-group tag collects nested fields into a fresh store by recursing one level
            // deeper. Reading stops at the end of input or when a nested call returns false on an
            // end-group tag.
            3 -> {
                val group = UnknownFieldStore(0, IntArray(8), arrayOfNulls<Any>(8), true)
                val endTag = fieldNumber shl 3 or 4
                // Nesting is capped so deep groups fail with an exception instead of recursing
                // without limit.
                if (depth + 1 >= 100) {
                    throw InvalidProtoException("Protocol message had too many levels of nesting.  May be malicious.  Use setRecursionLimit() to increase the recursion depth limit.")
                } else {
                    while (reader.fieldNumber() != Int.MAX_VALUE
                          && parseUnknownField(depth + 1, reader, group)
                    ) {
                    }
                }
                // After the loop, the reader must sit on this group's own end tag (field << 3 |
                // 4). Any other tag is rejected.
                if (endTag != reader.tag) {
                    throw InvalidProtoException("Protocol message end-group tag did not match expected tag.")
                }
                // The finished group is marked immutable before it is stored in the parent.
                if (group.mutable) {
                    group.mutable = false
                }
                val fields = target as UnknownFieldStore
                fields.storeField(fieldNumber shl 3 or 3, group)
                true
            }
            4 -> {
                // An end-group tag at depth 0 has no open group to close, so it is treated as
                // malformed input.
                if (depth == 0) {
                    throw InvalidProtoException("Protocol message end-group tag did not match expected tag.")
                }
                false
            }
            5 -> {
                reader.requireWireType(5)
                val value = input.readFixed32()
                val fields = target as UnknownFieldStore
                fields.storeField(fieldNumber shl 3 or 5, value)
                true
            }
            else -> throw InvalidProtoException.invalidWireType()
        }
    }


    /**
     * Only kinds 1, 7, 21, 27 and 28 have names. Every other kind uses Any.toString.
     */
    override fun toString(): String {
        return when (kind.toInt()) {
            1 -> "ReferentialEqualityPolicy"
            7 -> "StructuralEqualityPolicy"
            21 -> "Arrangement#Center"
            27 -> "Empty"
            28 -> "CompositionErrorContext"
            else -> super.toString()
        }
    }

    companion object {
        /**
         * Preset instances differ only in `kind`. For example, kind 1 makes areEqual compare by
         * identity and prints ReferentialEqualityPolicy.
         */
        @JvmField
        val REFERENTIAL_POLICY = AppPolicy(1)

        @JvmField
        val STRUCTURAL_POLICY = AppPolicy(2)

        @JvmField
        val ARRANGEMENT_CENTER = AppPolicy(3)

        @JvmField
        val EMPTY_POLICY = AppPolicy(4)

        @JvmField
        val MODE_FIRST = ModeVariant(0)

        @JvmField
        val MODE_SECOND = ModeVariant(1)

        @JvmField
        val MODE_THIRD = ModeVariant(2)

        @JvmField
        val MODE_FOURTH = ModeVariant(3)

        @JvmField
        val COMPOSITION_ERROR = AppPolicy(6)

        @JvmField
        val POLICY_SEVEN = AppPolicy(7)
        @JvmField
        val POLICY_EIGHT = AppPolicy(8)
        @JvmField
        val SCHEMA_ONE = Checks(26)
        @JvmField
        val SCHEMA_TWO = Checks(27)

        @JvmField
        val POLICY_TEN = AppPolicy(10)

        @JvmField
        val POLICY_TWELVE = AppPolicy(12)
        @JvmField
        val POLICY_THIRTEEN = AppPolicy(13)
        @JvmField
        val LAYOUT_HELPER = LayoutHelper()

        @JvmField
        val POLICY_FIFTEEN = AppPolicy(15)
        @JvmField
        val DEFAULT_HELPER = DefaultHelper()


        @JvmStatic
        fun readPreferences(stream: FileInputStream): PreferenceMap {
            val preferences = try {
                PreferenceMapProto.parseFrom(stream)
            } catch (e: InvalidProtoException) {
                throw StoreCorruptionException("Unable to parse preferences proto. Consider providing a CorruptionHandler to the DataStore factory to handle such scenarios.", e)
            }
            val mutablePreferences = PreferenceMap(false)
            mutablePreferences.checkNotFrozen()
            preferences.preferencesMap().forEach { (name, value) ->
                val valueCase = value.valueCaseNumber()
                // Case 0 becomes -1 without a table lookup, so an entry with no value set fails
                // immediately. Other cases are translated through the ordinal table before
                // dispatch.
                when (if (valueCase == 0) -1 else ValueCaseMappings.cases[ValueCases.ordinalOf(valueCase)]) {
                    -1 -> throw StoreCorruptionException("Value case is null.", null)
                    1 -> mutablePreferences.putValue(PreferenceKey(name), value.booleanValue())
                    2 -> mutablePreferences.putValue(PreferenceKey(name), value.floatValue())
                    3 -> mutablePreferences.putValue(PreferenceKey(name), value.doubleValue())
                    4 -> mutablePreferences.putValue(PreferenceKey(name), value.integerValue())
                    5 -> mutablePreferences.putValue(PreferenceKey(name), value.longValue())
                    6 -> mutablePreferences.putValue(PreferenceKey(name), value.stringValue())
                    // String sets become a Kotlin Set, so duplicate strings in the proto collapse
                    // into one entry.
                    7 -> mutablePreferences.putValue(PreferenceKey(name), value.stringSetValue().strings().toSet())
                    8 -> mutablePreferences.putValue(PreferenceKey(name), value.bytesValue().toByteArray())
                    9 -> throw StoreCorruptionException("Value not set.", null)
                    else -> Checks.noWhenBranchMatched()
                }
            }

            // Frozen copy of the collected values
            return PreferenceMap(LinkedHashMap(mutablePreferences.asMap()), true)
        }

        @JvmStatic
        fun writePreferences(preferences: Any, output: StoreOutputStream) {
            val entries = (preferences as PreferenceMap).asMap()
            val builder = PreferenceMapProto.newBuilder()
            for ((key, value) in entries) {
                val name = (key as PreferenceKey).name
                val encoded = when (value) {
                    is Boolean -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setBoolean(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is Float -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setFloat(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is Double -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setDouble(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is Int -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setInteger(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is Long -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setLong(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is String -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setString(value)
                        valueBuilder.build() as PreferenceValue
                    }
                    is Set<*> -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        val setBuilder = StringSetProto.newBuilder()
                        @Suppress("UNCHECKED_CAST")
                        val strings = value as Set<String>
                        setBuilder.copyOnWrite()
                        (setBuilder.instance as StringSetProto).addAllStrings(strings)
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setStringSet(setBuilder.build() as StringSetProto)
                        valueBuilder.build() as PreferenceValue
                    }
                    is ByteArray -> {
                        val valueBuilder = PreferenceValue.newBuilder()
                        // An InvalidProtoException from copyFrom is turned into an AssertionError.
                        val bytes = try {
                            ImmutableBytes.copyFrom(value, 0, value.size)
                        } catch (e: InvalidProtoException) {
                            throw AssertionError(
                                  "Expected no InvalidProtocolBufferException as data UTF8 validity is not checked.",
                                  e
                            )
                        }
                        valueBuilder.copyOnWrite()
                        (valueBuilder.instance as PreferenceValue).setBytes(bytes)
                        valueBuilder.build() as PreferenceValue
                    }
                    else -> {
                        Checks.illegalState(
                              "PreferencesSerializer does not support type: " + value.javaClass.name
                        )
                        return
                    }
                }
                builder.copyOnWrite()
                (builder.instance as PreferenceMapProto).mutablePreferencesMap().put(name, encoded)
            }

            val message: ProtoMessage = builder.build() as PreferenceMapProto
            // Buffer sized to the encoded message, capped at 4096 bytes
            var bufferSize = message.computeSerializedSize(null)
            if (bufferSize > 4096) {
                bufferSize = 4096
            }
            val stream = ProtoOutput()
            stream.out = output
            if (bufferSize < 0) {
                Checks.illegalArgument("bufferSize must be >= 0")
            }
            val capacity = Math.max(bufferSize, 20)
            stream.buffer = ByteArray(capacity)
            stream.limit = capacity
            message.writeTo(stream)
            // Only bytes still left in the buffer after writeTo need flushing.
            if (stream.position > 0) {
                stream.flush()
            }
        }
    }
}

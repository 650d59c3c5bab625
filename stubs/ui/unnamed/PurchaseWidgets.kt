// Stand-in for the Compose widget, layout, modifier and state calls that only the purchase screens
// make (FilterChip, TextButton, SelectionContainer, spacedBy, align, mutableLongStateOf …), carried
// out on Android views through the composer stand-in.
package unnamed

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout

object BaseColors {
    @JvmField val light = 0xFFFFFFFFL
}

object CornerShapes {
    @JvmStatic
    fun rounded(dp: Float) = RoundedShape(dp)
}

object TextWeight {
    @JvmField val bold: Any = Typeface.DEFAULT_BOLD
}

object Fonts {
    @JvmField val monospace: Any = Typeface.MONOSPACE
}

object LayoutKeys {
    @JvmField val end = Gravity.END
    @JvmField val center = Gravity.CENTER_HORIZONTAL
    @JvmField val top = Gravity.TOP
}

/** Modifier.align(alignment) in a Column. */
class AlignModifier(@JvmField val alignment: Int) : UiModifier

object Sizes {
    @JvmStatic
    fun height(modifier: UiModifier, dp: Float) = modifier.then(SizeModifier(-1f, dp))
}

/** Arrangement.spacedBy(space). */
class SpacedArrangement(@JvmField val space: Float)

object Rows {
    @JvmStatic
    fun measurePolicy(arrangement: SpacedArrangement, alignment: Int, composer: UiComposer, changed: Int) =
        RowLayout.policy(LayoutSupport.startArrangement, alignment, composer, changed)
}

/** KeyboardOptions(keyboardType) with its default mask. */
class KeyboardConfig(@JvmField val keyboardType: Int, defaults: Int)

/** mutableLongStateOf: a clock whose change recomposes its readers. */
class Timestamped(millis: Long) {
    private val state = MutableValue(millis)

    fun millis() = state.value as Long

    fun setTimestamp(millis: Long) {
        state.value = millis
    }
}

object Lambdas {
    /** rememberComposableLambda(key, true, block). */
    @JvmStatic
    fun composable(key: Int, block: (UiComposer, Int) -> Unit, composer: UiComposer) = ComposableBlock(key, true, block)
}

object TextButtons {
    /**
     * TextButton(onClick) { content }: no fill, its text in the accent colour; [enabled] is a placeholder of the compiled call
     * (always enabled).
     */
    @JvmStatic
    fun textButton(onClick: () -> Unit, modifier: UiModifier?, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?,
                   border: Any?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) =
        buttonRow(onClick, modifier, true, PaddingModifier(listOf(12f, 8f, 12f, 8f)), AppColors.accent, content, composer)
}

object Chips {
    /** FilterChip(selected, onClick, label): the selected chip is framed in the accent colour. */
    @JvmStatic
    fun filterChip(selected: Boolean, onClick: () -> Unit, label: (UiComposer, Int) -> Unit, modifier: UiModifier?, enabled: Boolean,
                   leadingIcon: Any?, trailingIcon: Any?, shape: Any?, colors: Any?, composer: UiComposer, changed: Int) {
        val frame = (modifier ?: ModifierRoot.empty).then(ClickModifier(onClick))
            .then(BorderModifier(1f, SolidBrush(if (selected) AppColors.accent else AppColors.surface), RoundedShape(8f)))
        node(composer, frame, { LinearLayout(it).let { v -> UiNode(v, v) } }, { it.view!!.isSelected = selected }) { label(composer, 0) }
    }
}

object Components {
    /** SelectionContainer { content }. */
    @JvmStatic
    fun section(modifier: UiModifier?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) = content(composer, 0)
}

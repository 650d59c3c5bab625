// Stand-in for Compose's UI layer (layout nodes, measure policies, modifiers), carried out on
// Android views: a node is a view (a LinearLayout for Row/Column/Box) that lives while its group does.
package unnamed

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.OnBackPressedDispatcherOwner

/** A node: [view] goes into the parent's container, children go into [container] after [fixed] views. */
open class UiNode(@JvmField var view: View?, @JvmField val container: ViewGroup?, private val fixed: Int = 0) {
    fun setChildren(views: List<View>) {
        val c = container ?: return
        views.forEachIndexed { i, v ->
            if (c.getChildAt(fixed + i) !== v) {
                (v.parent as? ViewGroup)?.removeView(v)
                c.addView(v, fixed + i)
            }
        }
        while (c.childCount > fixed + views.size) c.removeViewAt(c.childCount - 1)
    }

    open fun onRemoved() {}

    fun setPolicy(policy: MeasurePolicy) {
        (container as LinearLayout).orientation = policy.orientation
        container.gravity = policy.gravity
    }

    /** Applies a modifier chain from scratch: size, fill, weight, padding, clicks, background, border, scroll. */
    fun setModifier(modifier: UiModifier?) {
        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        var weight = 0f
        val padding = FloatArray(4)
        var click: (() -> Unit)? = null
        var scroll = false
        var background: GradientDrawable? = null
        if (view == null) return
        val v = container ?: view!!
        fun px(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, v.resources.displayMetrics).toInt()
        fun drawable() = background ?: GradientDrawable().also { background = it }
        modifier?.elements()?.forEach { e ->
            when (e) {
                is SizeModifier -> {
                    if (e.width >= 0) width = px(e.width)
                    if (e.height >= 0) height = px(e.height)
                }
                is FillModifier -> {
                    if (e.width) width = ViewGroup.LayoutParams.MATCH_PARENT
                    if (e.height) height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                is WeightModifier -> weight = e.weight
                is PaddingModifier -> for (i in 0 until 4) padding[i] += e.sides[i]
                is ClickModifier -> click = e.onClick
                is VerticalScrollModifier -> scroll = true
                is BackgroundModifier -> drawable().apply {
                    setColor(e.color.toInt())
                    cornerRadius = px(e.shape?.radius ?: 0f).toFloat()
                }
                is BorderModifier -> drawable().apply {
                    setStroke(px(e.width), e.brush.color.toInt())
                    cornerRadius = px(e.shape?.radius ?: 0f).toFloat()
                }
            }
        }
        if (scroll && view !is ScrollView) {
            view = ScrollView(v.context).apply { addView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        }
        val outer = view!!
        outer.layoutParams = if (outer.parent is FrameLayout) FrameLayout.LayoutParams(width, height) else LinearLayout.LayoutParams(width, height, weight)
        v.setPadding(px(padding[0]), px(padding[1]), px(padding[2]), px(padding[3]))
        v.background = background
        if (click != null) {
            val action = click!!
            v.setOnClickListener { action() }
        } else if (v.hasOnClickListeners()) {
            v.setOnClickListener(null)
            v.isClickable = false
        }
    }
}

fun interface NodeFactory {
    fun create(context: Context): UiNode
}

/** Sets one property of the current node. */
fun interface NodeSetter {
    fun apply(node: UiNode, value: Any?)
}

/** A measure spec that may go up to its size, made exact: the view takes all the room it may have. */
internal fun exactly(spec: Int) = if (View.MeasureSpec.getMode(spec) != View.MeasureSpec.AT_MOST) spec
    else View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec), View.MeasureSpec.EXACTLY)

/** A Row, Column or Box: as in Compose, one holding a weighted child takes the room offered along its axis, which the weight fills. */
private class LayoutView(context: Context) : LinearLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if ((0 until childCount).none { ((getChildAt(it).layoutParams as? LayoutParams)?.weight ?: 0f) > 0f }) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else if (orientation == HORIZONTAL) {
            super.onMeasure(exactly(widthMeasureSpec), heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, exactly(heightMeasureSpec))
        }
    }
}

object NodeFactories {
    /** A layout node (Row, Column or Box). */
    @JvmField val constructor = NodeFactory { LayoutView(it).let { v -> UiNode(v, v) } }
}

class MeasurePolicy(@JvmField val orientation: Int, @JvmField val gravity: Int)

object UiConstants {
    @JvmField val setPolicy = NodeSetter { node, v -> node.setPolicy(v as MeasurePolicy) }
    @JvmField val setLocals = NodeSetter { _, _ -> }
    @JvmField val setKeyHash = NodeSetter { _, _ -> }
    @JvmField val setModifier = NodeSetter { node, v -> node.setModifier(v as UiModifier?) }
    @JvmField val startAlignment = Gravity.START
    @JvmField val centerVertical = Gravity.CENTER_VERTICAL
    @JvmField val iconAlignment = Gravity.TOP or Gravity.START
    @JvmField val loadingAlignment = Gravity.CENTER
}

/** The inlined Layout of Row, Column and Box: a layout node with [policy] and [modifier], holding [content]. */
private fun layout(composer: UiComposer, policy: MeasurePolicy, modifier: UiModifier, content: () -> Unit) =
    node(composer, modifier, NodeFactories.constructor::create, { it.setPolicy(policy) }, content)

object ColumnLayout {
    @JvmStatic
    fun policy(arrangement: Int, alignment: Int, composer: UiComposer, changed: Int) = MeasurePolicy(LinearLayout.VERTICAL, arrangement or alignment)

    @JvmStatic
    fun column(composer: UiComposer, modifier: UiModifier, content: () -> Unit) =
        layout(composer, MeasurePolicy(LinearLayout.VERTICAL, Gravity.START), modifier, content)
}

object RowLayout {
    @JvmStatic
    fun policy(arrangement: Int, alignment: Int, composer: UiComposer, changed: Int) = MeasurePolicy(LinearLayout.HORIZONTAL, arrangement or alignment)

    /** A row with its children centred vertically. */
    @JvmStatic
    fun row(composer: UiComposer, modifier: UiModifier, content: () -> Unit) =
        layout(composer, MeasurePolicy(LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL), modifier, content)
}

object BoxLayout {
    @JvmStatic
    fun policy(alignment: Int, propagateMinConstraints: Boolean) = MeasurePolicy(LinearLayout.VERTICAL, alignment)
}

object StateSupport {
    /** Updater.set: applies [value] to the current node when inserting or when it changed. */
    @JvmStatic
    fun update(setter: NodeSetter, composer: UiComposer, value: Any?) {
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            setter.apply(composer.node, value)
        }
    }

    /** The key-hash reconcile step; views need none. */
    @JvmStatic
    fun updateKeyHash(composer: UiComposer) {}

    @JvmStatic
    fun mutableStateOf(value: Any?) = MutableValue(value)
}

object UiSupport {
    /** Modifiers here need no composition of their own. */
    @JvmStatic
    fun materialize(composer: UiComposer, modifier: UiModifier): UiModifier = modifier
}

// ---- modifiers ----

interface UiModifier {
    fun then(other: UiModifier): UiModifier = if (other === ModifierRoot.empty) this else ModifierChain(elements() + other.elements())

    fun elements(): List<UiModifier> = listOf(this)
}

class ModifierChain(private val list: List<UiModifier>) : UiModifier {
    override fun elements() = list
}

object ModifierRoot {
    @JvmField val empty: UiModifier = object : UiModifier {
        override fun then(other: UiModifier) = other
        override fun elements() = emptyList<UiModifier>()
    }
}

/** Size in dp; a negative side is left as it is. */
data class SizeModifier(val width: Float, val height: Float) : UiModifier

data class FillModifier(val width: Boolean, val height: Boolean) : UiModifier

data class PaddingModifier(val sides: List<Float>) : UiModifier

class ClickModifier(val onClick: () -> Unit) : UiModifier

class WeightModifier(@JvmField val weight: Float, fill: Boolean) : UiModifier

class VerticalScrollModifier(val state: ScrollState) : UiModifier

class ScrollState

class RoundedShape(@JvmField val radius: Float)

class SolidBrush(@JvmField val color: Long)

class BackgroundModifier(val color: Long, val shape: RoundedShape?) : UiModifier

class BorderModifier(val width: Float, val brush: SolidBrush, val shape: RoundedShape?) : UiModifier

object Sizing {
    @JvmField val fillSize: UiModifier = FillModifier(true, true)
    @JvmField val fillWidth: UiModifier = FillModifier(true, false)

    @JvmStatic
    fun size(modifier: UiModifier, dp: Float) = modifier.then(SizeModifier(dp, dp))
}

object CommonSupport {
    /** padding(start, top, end) with bit 2 of [defaults] leaving end at 0. */
    @JvmStatic
    fun paddingEdges(modifier: UiModifier, start: Float, top: Float, end: Float, defaults: Int) =
        modifier.then(PaddingModifier(listOf(start, top, if (defaults and 4 != 0) 0f else end, 0f)))

    /** padding(horizontal, vertical) with bit 1 of [defaults] leaving vertical at 0. */
    @JvmStatic
    fun paddingHorizontal(modifier: UiModifier, horizontal: Float, vertical: Float, defaults: Int): UiModifier {
        val v = if (defaults and 2 != 0) 0f else vertical
        return modifier.then(PaddingModifier(listOf(horizontal, v, horizontal, v)))
    }

    @JvmStatic
    fun padding(modifier: UiModifier, horizontal: Float, vertical: Float) =
        modifier.then(PaddingModifier(listOf(horizontal, vertical, horizontal, vertical)))

    /** The back button's content: an arrow. */
    @JvmField val backIcon = ComposableBlock(851188741, false) { c, _ -> Texts.text("←", composer = c) }

    /** The search field's placeholder. */
    @JvmField val searchPlaceholder = ComposableBlock(-2035777986, false) { c, _ -> Texts.text("搜索", composer = c) }
}

object ModifierExtras {
    @JvmStatic
    fun clickable(modifier: UiModifier, enabled: Boolean, onClickLabel: String?, onClick: () -> Unit, defaults: Int) =
        modifier.then(ClickModifier(onClick))

    @JvmStatic
    fun background(modifier: UiModifier, color: Long, shape: RoundedShape?) = modifier.then(BackgroundModifier(color, shape))
}

object LayoutSupport {
    @JvmField val topArrangement = Gravity.TOP
    @JvmField val startArrangement = Gravity.START

    /** BackHandler(onBack); [enabled] is a placeholder of the compiled call (always enabled). */
    @JvmStatic
    fun backHandler(enabled: Boolean, onBack: () -> Unit, composer: UiComposer, changed: Int) {
        val context = composer.consume(LocalKeys.context)
        remember(composer) { BackCallback(context as? OnBackPressedDispatcherOwner) }.onBack = onBack
    }
}

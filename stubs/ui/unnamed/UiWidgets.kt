// Stand-in for the Compose widgets, effects and state helpers the screens call, carried out on
// Android views: each widget is a node whose view is a TextView, Button-like row, EditText, Switch,
// RadioButton, CheckBox, ProgressBar, ImageView, ScrollView or Dialog.
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** remember { make() }: one slot of the current group. */
fun <T> remember(composer: UiComposer, make: () -> T): T {
    var v = composer.rememberedValue()
    if (v === Singletons.EMPTY) {
        v = make()
        composer.updateRememberedValue(v)
    }
    @Suppress("UNCHECKED_CAST")
    return v as T
}

/** Emits a node: created while inserting, reused after; [content] composes its children. */
internal fun node(composer: UiComposer, modifier: UiModifier?, create: (Context) -> UiNode, update: (UiNode) -> Unit,
                  content: (() -> Unit)? = null) {
    composer.startReusableNode()
    if (composer.inserting) composer.createNode(create)
    val n = composer.node
    n.setModifier(modifier)
    update(n)
    content?.invoke()
    composer.end(true)
}

private fun leaf(view: View) = UiNode(view, null)

/** A button's row: its content centred, and the texts put in it in [textColor] (0 leaves theirs). */
private class ButtonRow(context: Context, private val textColor: Long) : LinearLayout(context) {
    init {
        gravity = Gravity.CENTER
    }

    override fun onViewAdded(child: View) {
        if (textColor != 0L) (child as? TextView)?.setTextColor(textColor.toInt())
    }
}

/** A clickable row holding [content] in the look [style] gives it, with its texts in [textColor]; a disabled one is dimmed. */
internal fun buttonRow(onClick: () -> Unit, modifier: UiModifier?, enabled: Boolean, style: UiModifier, textColor: Long,
                       content: (UiComposer, Int) -> Unit, composer: UiComposer) =
    node(composer, (modifier ?: ModifierRoot.empty).then(ClickModifier { if (enabled) onClick() }).then(style),
        { ButtonRow(it, textColor).let { v -> UiNode(v, v) } }, { n ->
            n.view!!.isEnabled = enabled
            n.view!!.alpha = if (enabled) 1f else 0.38f
        }) { content(composer, 0) }

/** Composes [content] in a replace group of its own, or an empty one. */
private fun slot(composer: UiComposer, key: Int, content: ((UiComposer, Int) -> Unit)?) {
    composer.startReplaceGroup(if (content == null) key + 1 else key)
    content?.invoke(composer, 0)
    composer.end(false)
}

object Texts {
    @JvmStatic
    fun text(text: String, modifier: UiModifier? = null, color: Long = 0L, fontSize: Long = 0L, fontWeight: Any? = null,
             fontFamily: Any? = null, letterSpacing: Long = 0L, lineHeight: Long = 0L, overflow: Int = 0, softWrap: Boolean = true,
             maxLines: Int = 0, minLines: Int = 0, style: Any? = null, composer: UiComposer, changed: Int = 0, defaults: Int = 0) {
        // Only text, color and fontSize reach the TextView in this stub, and fontSize 0 leaves the
        // view's own size; fontWeight, fontFamily, letterSpacing, lineHeight, overflow, softWrap,
        // maxLines, minLines and style are ignored, unlike the Compose Text, which applies all of
        // them.
        node(composer, modifier, { leaf(TextView(it)) }, { n ->
            val view = n.view as TextView
            view.text = text
            if (color != 0L) view.setTextColor(color.toInt())
            if (fontSize != 0L) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
        })
    }
}

object Units {
    /** [n] sp (0 is "unspecified"). */
    @JvmStatic
    fun sp(n: Int): Long = n.toLong()

    @JvmStatic
    fun spacer(composer: UiComposer, modifier: UiModifier) = node(composer, modifier, { leaf(View(it)) }, {})
}

/** Shows [checked] as the state has it; a click reports the wish and leaves the view to the state. */
private fun compound(view: CompoundButton, checked: Boolean, onClick: () -> Unit) {
    view.isChecked = checked
    view.jumpDrawablesToCurrentState()
    view.setOnClickListener {
        view.isChecked = checked
        onClick()
    }
}

object Choices {
    /**
     * enabled and colors are ignored in this stub, so a disabled radio button still takes clicks
     * and reports them; Material3's RadioButton ignores clicks when disabled and draws with the
     * given colors.
     */
    @JvmStatic
    fun radioButton(selected: Boolean, onClick: () -> Unit, modifier: UiModifier?, enabled: Boolean, colors: Any?,
                    composer: UiComposer, changed: Int) =
        node(composer, modifier, { leaf(RadioButton(it)) }, { compound(it.view as RadioButton, selected, onClick) })

    @JvmStatic
    fun checkbox(checked: Boolean, onCheckedChange: (Any?) -> Unit, composer: UiComposer) =
        node(composer, null, { leaf(CheckBox(it)) }, { compound(it.view as CheckBox, checked) { onCheckedChange(!checked) } })
}

object Controls {
    /**
     * enabled and colors are ignored in this stub, so a disabled switch still reports changes;
     * Material3's Switch ignores input when disabled and draws with the given colors.
     */
    @JvmStatic
    fun toggle(checked: Boolean, onCheckedChange: (Any?) -> Unit, modifier: UiModifier?, enabled: Boolean, colors: Any?,
               composer: UiComposer, changed: Int) =
        node(composer, modifier, { leaf(Switch(it)) }, { compound(it.view as Switch, checked) { onCheckedChange(!checked) } })

    @JvmStatic
    fun divider(modifier: UiModifier?, thickness: Float, color: Long, composer: UiComposer, changed: Int) {
        val line = (modifier ?: ModifierRoot.empty).then(Sizing.fillWidth).then(SizeModifier(-1f, if (thickness > 0f) thickness else 1f))
            .then(BackgroundModifier(if (color != 0L) color else 0xFFE0E0E0L, null))
        node(composer, line, { leaf(View(it)) }, {})
    }
}

object Progress {
    /**
     * Every styling argument (color, strokeWidth, trackColor, strokeCap, gapSize) is ignored in
     * this stub, which shows a plain ProgressBar; Material3's CircularProgressIndicator draws with
     * them.
     */
    @JvmStatic
    fun spinner(modifier: UiModifier?, color: Long, strokeWidth: Float, trackColor: Long, strokeCap: Int, gapSize: Float,
                composer: UiComposer, changed: Int, defaults: Int) = node(composer, modifier, { leaf(ProgressBar(it)) }, {})
}

class BitmapImage(@JvmField val bitmap: Bitmap)

object ImageSupport {
    @JvmStatic
    fun image(image: BitmapImage, contentDescription: String?, modifier: UiModifier?, composer: UiComposer, changed: Int) =
        node(composer, modifier, { leaf(ImageView(it)) }, { n ->
            (n.view as ImageView).setImageBitmap(image.bitmap)
            n.view!!.contentDescription = contentDescription
        })
}

/** An outlined text field: the EditText first, then the label and (while empty) the placeholder. */
private class FieldNode(context: Context) : UiNode(null, LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }, 1) {
    val edit = EditText(context)
    var onChange: (Any?) -> Unit = {}
    var updating = false

    init {
        view = container
        container!!.addView(edit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!updating) onChange(s.toString())
            }
        })
    }
}

/** The items of a lazy list, each composed in a group keyed by its key. */
class LazyItems {
    internal val items = ArrayList<Pair<Any, (UiComposer, Int) -> Unit>>()

    fun item(key: Any, content: (UiComposer, Int) -> Unit) {
        items.add(key to content)
    }
}

object ComposeWidgets {
    /** Bit 3 of [defaults] set means "enabled" was left at its default (true). */
    @JvmStatic
    fun outlinedField(value: String, onValueChange: (Any?) -> Unit, modifier: UiModifier?, enabled: Boolean, textStyle: Any?,
                      label: ((UiComposer, Int) -> Unit)?, placeholder: ((UiComposer, Int) -> Unit)?, leadingIcon: Any?,
                      keyboardOptions: Any?, trailingIcon: Any?, singleLine: Boolean, maxLines: Int, minLines: Int,
                      visualTransformation: Any?, shape: Any?, composer: UiComposer, changed: Int, changed1: Int, defaults: Int) {
        // leadingIcon, trailingIcon, keyboardOptions, visualTransformation, textStyle, shape,
        // maxLines and minLines are ignored in this stub. A password transformation, for one,
        // still shows plain text, unlike Material3's OutlinedTextField, which applies all of them.
        node(composer, modifier, { FieldNode(it) }, { n ->
            val field = n as FieldNode
            field.onChange = onValueChange
            field.edit.isEnabled = enabled || defaults and 8 != 0
            field.edit.isSingleLine = singleLine
            if (field.edit.text.toString() != value) {
                field.updating = true
                field.edit.setText(value)
                field.updating = false
            }
        }) {
            slot(composer, 1, label)
            slot(composer, 3, if (value.isEmpty()) placeholder else null)
        }
    }

    /** A lazy column, composed whole into a scrolling vertical LinearLayout. */
    @JvmStatic
    fun lazyList(changed: Int, defaults: Int, state: Any?, contentPadding: Any?, reverseLayout: Any?, arrangement: Any?,
                 content: (Any?) -> Unit, composer: UiComposer, alignment: Any?, modifier: UiModifier?, flingBehavior: Any?,
                 userScrollEnabled: Boolean) {
        val scope = LazyItems()
        content(scope)
        node(composer, modifier, { ctx ->
            val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            UiNode(ScrollView(ctx).apply { addView(list) }, list)
        }, {}) {
            for ((key, item) in scope.items) {
                composer.startReplaceGroup(key.hashCode())
                item(composer, 0)
                composer.end(false)
            }
        }
    }

    @JvmStatic
    fun collectAsState(flow: Flow<*>, initial: Any?, composer: UiComposer): MutableValue {
        val state = remember(composer) { MutableValue(initial) }
        Effects.launched({ _ -> flow.collect { v -> state.value = v } }, composer, flow)
        return state
    }

    @JvmStatic
    fun collectState(flow: StateFlow<*>, composer: UiComposer) = collectAsState(flow, flow.value, composer)
}

private class DialogNode(context: Context) : UiNode(null, LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }) {
    var onDismiss: () -> Unit = {}
    val dialog = Dialog(context).apply {
        setContentView(container!!)
        setOnCancelListener { onDismiss() }
        show()
    }

    override fun onRemoved() = dialog.dismiss()
}

object Widgets {
    /** A clickable row holding [content], unfilled; bit 2 of [defaults] set means "enabled" was left at true. */
    @JvmStatic
    fun iconButton(onClick: () -> Unit, modifier: UiModifier?, enabled: Boolean, colors: Any?, interactionSource: Any?, shape: Any?,
                   content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int) =
        buttonRow(onClick, modifier, enabled || defaults and 4 != 0, ModifierRoot.empty, 0L, content, composer)

    /** A filled button: a rounded accent shape with light text; bit 2 of [defaults] set means "enabled" was left at true. */
    @JvmStatic
    fun button(onClick: () -> Unit, modifier: UiModifier?, enabled: Boolean, shape: Any?, colors: Any?, elevation: Any?, border: Any?,
               contentPadding: Any?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int) {
        // shape, colors, elevation, border and contentPadding are ignored in this stub. The look
        // is always the accent background, radius 20 and padding 24 by 8, unlike Material3's
        // Button, which draws with the arguments given.
        val filled = BackgroundModifier(AppColors.accent, RoundedShape(20f)).then(PaddingModifier(listOf(24f, 8f, 24f, 8f)))
        buttonRow(onClick, modifier, enabled || defaults and 4 != 0, filled, BaseColors.light, content, composer)
    }

    /** A dialog window holding [content]; back or a touch outside asks [onDismissRequest]. */
    @JvmStatic
    fun dialog(onDismissRequest: () -> Unit, composer: UiComposer, content: (UiComposer, Int) -> Unit) =
        node(composer, null, { DialogNode(it) }, { (it as DialogNode).onDismiss = onDismissRequest }) { content(composer, 0) }

    @JvmStatic
    fun verticalScroll(modifier: UiModifier, state: ScrollState) = modifier.then(VerticalScrollModifier(state))

    @JvmStatic
    fun rememberScroll(composer: UiComposer) = remember(composer) { ScrollState() }
}

internal class BackCallback(private val owner: OnBackPressedDispatcherOwner?) : OnBackPressedCallback(true), RememberObserver {
    var onBack: () -> Unit = {}

    override fun handleOnBackPressed() = onBack()

    override fun onRemembered() {
        owner?.onBackPressedDispatcher?.addCallback(this)
    }

    override fun onForgotten() = remove()
}

/** A LaunchedEffect: launched once remembered, cancelled when forgotten or replaced. */
private class LaunchedTask(private val context: CoroutineContext, private val block: suspend (Any?) -> Unit) : RememberObserver {
    private var job: Job? = null

    override fun onRemembered() {
        job = CoroutineScope(context).launch { block(this) }
    }

    override fun onForgotten() {
        job?.cancel()
    }
}

/** rememberCoroutineScope's scope: cancelled when its group leaves. */
private class CompositionScope(context: CoroutineContext) : CoroutineScope, RememberObserver {
    override val coroutineContext = context + Job(context[Job])

    override fun onRemembered() {}

    override fun onForgotten() = cancel()
}

object Effects {
    @JvmStatic
    fun launched(block: suspend (Any?) -> Unit, composer: UiComposer, key: Any?) {
        val changed = composer.changed(key)
        val task = composer.rememberedValue()
        if (changed || task === Singletons.EMPTY) composer.updateRememberedValue(LaunchedTask(composer.effectContext, block))
    }

    /**
     * The scope is made anew on each call in this stub and is never put in a slot.
     * rememberCoroutineScope in Compose keeps one scope for as long as its call stays in the
     * composition.
     */
    @JvmStatic
    fun rememberScope(composer: UiComposer): CoroutineScope = CompositionScope(composer.effectContext)
}

/** produceState's effect: runs [block] with the produced state as its receiver. */
class ResultEffect(private val block: suspend (Any?) -> Unit, private val state: MutableValue, completion: Continuation<*>?, kind: Int) :
    suspend (Any?) -> Unit {
    override suspend fun invoke(scope: Any?) = block(state)
}

object StateProducer {
    @JvmStatic
    fun produce(producer: suspend (Any?) -> Unit, composer: UiComposer, initial: Any?): MutableValue {
        val state = remember(composer) { MutableValue(initial) }
        Effects.launched(ResultEffect(producer, state, null, 1), composer, Unit)
        return state
    }
}

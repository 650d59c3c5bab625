// Stand-in for Compose's runtime protocol (composer, groups, remembered slots, restart scopes and
// state), carried out on Android views. The screens call it as the compiled code calls a composer.
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/** "Nothing remembered yet"; the one instance is [Singletons.EMPTY]. */
class EmptyMarker

/** A remembered value told when it enters and leaves the composition. */
interface RememberObserver {
    fun onRemembered()
    fun onForgotten()
}

/** A composition local key; [UiComposer.consume] reads its value. */
class LocalKey

object LocalKeys {
    @JvmField val context = LocalKey()
}

/** A group of the slot table: its slots, child groups, node and restart scope. */
class Group(@JvmField val key: Int, @JvmField val parent: Group?) {
    val slots = ArrayList<Any?>()
    val children = ArrayList<Group>()
    val observers = ArrayList<RememberObserver>()
    var node: UiNode? = null
    var scope: RestartScope? = null
    var removed = false
}

/** The restart scope of a restart group; [updateBlock] re-runs the group's function. */
class RestartScope(internal val composer: UiComposer, internal val group: Group) {
    @JvmField var updateBlock: ((UiComposer, Int) -> Unit)? = null

    fun invalidate() = composer.invalidate(this)
}

/** Snapshot-free mutable state: a read inside a restart group subscribes it, a write recomposes it. */
class MutableValue(initial: Any?) {
    private val readers = LinkedHashSet<RestartScope>()

    var value: Any? = initial
        get() {
            UiComposer.composing?.recordRead(readers)
            return field
        }
        set(v) {
            if (field == v) return
            field = v
            val scopes = synchronized(readers) { readers.toList() }
            scopes.forEach { it.invalidate() }
        }
}

/** A composable lambda with its group key (composableLambdaInstance). */
class ComposableBlock(private val key: Int, tracked: Boolean, private val block: (UiComposer, Int) -> Unit) :
    (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        composer.startRestartGroup(key)
        block(composer, changed)
        composer.endRestartGroup()?.updateBlock = this
    }
}

class UiComposer(private val context: Context, host: ViewGroup) {
    @JvmField var inserting = false
    @JvmField var compoundKeyHash = 0L

    private class Frame(val group: Group, val inserting: Boolean, val keyHash: Long) {
        var slot = 0
        var child = 0
        var skipped = false
        var lastRead = -1
    }

    private val locals = mapOf<Any, Any>(LocalKeys.context to context)
    private val root = Group(0, null).also { it.node = UiNode(host, host) }
    private val frames = ArrayList<Frame>()
    private val remembered = ArrayList<RememberObserver>()
    private val invalid = LinkedHashSet<RestartScope>()
    private val handler = Handler(Looper.getMainLooper())
    private var scheduled = false
    internal val job = SupervisorJob()
    internal val effectContext: CoroutineContext = Dispatchers.Main + job

    private val top get() = frames[frames.size - 1]

    fun setContent(block: (UiComposer, Int) -> Unit) {
        compose(root, 0) { block(this, 0) }
    }

    /** Runs [block] as the content of [parent] from child position [at], then applies. */
    private fun compose(parent: Group, at: Int, block: () -> Unit) {
        val previous = composing
        composing = this
        try {
            val frame = Frame(parent, false, 0L).also { it.child = at; it.slot = parent.slots.size }
            frames.add(frame)
            inserting = false
            block()
            frames.clear()
            if (parent === root) root.children.drop(frame.child).forEach { remove(root, it) }
            var owner: Group = parent
            while (owner.node == null) owner = owner.parent!!
            sync(owner)
        } finally {
            composing = previous
        }
        val observers = remembered.toList()
        remembered.clear()
        observers.forEach { it.onRemembered() }
    }

    // ---- groups ----

    private fun startGroup(key: Int): Group {
        val f = top
        val parent = f.group
        var group: Group? = null
        if (!f.inserting) {
            for (i in f.child until parent.children.size) {
                if (parent.children[i].key == key) {
                    group = parent.children.removeAt(i)
                    break
                }
            }
        }
        val fresh = group == null
        if (group == null) group = Group(key, parent)
        parent.children.add(f.child++, group)
        val hash = java.lang.Long.rotateLeft(f.keyHash, 3) xor key.toLong()
        frames.add(Frame(group, f.inserting || fresh, hash))
        inserting = f.inserting || fresh
        compoundKeyHash = hash
        return group
    }

    private fun endGroup() {
        val f = frames.removeAt(frames.size - 1)
        val g = f.group
        if (!f.skipped) {
            while (g.children.size > f.child) remove(g, g.children[g.children.size - 1])
            while (g.slots.size > f.slot) {
                val value = g.slots.removeAt(g.slots.size - 1)
                if (value is RememberObserver && g.observers.remove(value)) value.onForgotten()
            }
        }
        if (frames.isNotEmpty()) {
            inserting = top.inserting
            compoundKeyHash = top.keyHash
        }
    }

    private fun remove(parent: Group, g: Group) {
        parent.children.remove(g)
        fun dispose(x: Group) {
            x.removed = true
            x.children.forEach { dispose(it) }
            x.observers.forEach { it.onForgotten() }
            x.observers.clear()
            x.node?.onRemoved()
        }
        dispose(g)
    }

    fun startRestartGroup(key: Int) {
        val g = startGroup(key)
        if (g.scope == null) g.scope = RestartScope(this, g)
    }

    fun endRestartGroup(): RestartScope? {
        val scope = top.group.scope
        endGroup()
        return scope
    }

    fun startReplaceGroup(key: Int) {
        startGroup(key)
    }

    /** Closes a node ([isNode]) or a replace group. */
    fun end(isNode: Boolean) {
        val g = top.group
        endGroup()
        if (isNode) sync(g)
    }

    fun skipToGroupEnd() {
        val f = top
        f.skipped = true
        f.slot = f.group.slots.size
        f.child = f.group.children.size
    }

    /** Argument order as the screens pass it: the force bit first, then whether a parameter changed. */
    fun shouldExecute(flags: Int, parametersChanged: Boolean): Boolean {
        val scope = frames.lastOrNull { it.group.scope != null }?.group?.scope
        val run = parametersChanged || (flags and 1) != 0 || inserting || synchronized(invalid) { scope in invalid }
        if (run && scope != null) synchronized(invalid) { invalid.remove(scope) }
        return run
    }

    // ---- slots ----

    fun rememberedValue(): Any? {
        val f = top
        if (f.slot < f.group.slots.size) {
            f.lastRead = f.slot
            return f.group.slots[f.slot++]
        }
        f.lastRead = -1
        return Singletons.EMPTY
    }

    fun updateRememberedValue(value: Any?) {
        val f = top
        val g = f.group
        if (f.lastRead >= 0) {
            val old = g.slots[f.lastRead]
            g.slots[f.lastRead] = value
            if (old is RememberObserver && g.observers.remove(old)) old.onForgotten()
        } else {
            g.slots.add(f.slot++, value)
        }
        f.lastRead = -1
        if (value is RememberObserver) {
            g.observers.add(value)
            remembered.add(value)
        }
    }

    fun changed(value: Any?): Boolean = changedSlot(value) { it == value }

    fun changedInstance(value: Any?): Boolean = changedSlot(value) { it === value }

    fun changedInt(value: Int): Boolean = changed(value)

    fun changedBoolean(value: Boolean): Boolean = changed(value)

    /** A changed* value goes into its slot as is: never remembered as an observer. */
    private inline fun changedSlot(value: Any?, same: (Any?) -> Boolean): Boolean {
        val f = top
        val old = rememberedValue()
        if (old !== Singletons.EMPTY && same(old)) return false
        if (f.lastRead >= 0) f.group.slots[f.lastRead] = value else f.group.slots.add(f.slot++, value)
        f.lastRead = -1
        return true
    }

    fun consume(key: Any): Any? = locals[key]

    fun currentLocals(): Map<Any, Any> = locals

    // ---- nodes ----

    fun startReusableNode() {
        startGroup(125)
    }

    fun createNode(factory: NodeFactory) {
        top.group.node = factory.create(context)
    }

    fun useNode() {}

    internal val node: UiNode get() = top.group.node!!

    /** The views of the nodes directly under [g], in order, become its node's children. */
    private fun sync(g: Group) {
        val views = ArrayList<View>()
        fun collect(x: Group) {
            for (c in x.children) {
                val n = c.node
                if (n == null) collect(c) else n.view?.let { views.add(it) }
            }
        }
        collect(g)
        g.node!!.setChildren(views)
    }

    // ---- recomposition ----

    internal fun recordRead(readers: MutableSet<RestartScope>) {
        val scope = frames.lastOrNull { it.group.scope != null }?.group?.scope ?: return
        synchronized(readers) { readers.add(scope) }
    }

    internal fun invalidate(scope: RestartScope) {
        synchronized(invalid) {
            invalid.add(scope)
            if (scheduled) return
            scheduled = true
        }
        handler.post { recompose() }
    }

    private fun recompose() {
        while (true) {
            val next = synchronized(invalid) {
                invalid.removeAll { it.group.removed }
                // Outermost first: its run also covers the scopes inside it.
                invalid.firstOrNull { s -> invalid.none { o -> o !== s && isInside(s.group, o.group) } }
                    .also { if (it == null) scheduled = false }
            } ?: return
            val block = next.updateBlock
            if (block == null) {
                // A scope that cannot restart itself: its nearest enclosing one runs instead.
                synchronized(invalid) { invalid.remove(next) }
                var x = next.group.parent
                while (x != null && x.scope?.updateBlock == null) x = x.parent
                x?.scope?.let { synchronized(invalid) { invalid.add(it) } }
                continue
            }
            val g = next.group
            val parent = g.parent!!
            compose(parent, parent.children.indexOf(g)) { block(this, 0) }
            synchronized(invalid) { invalid.remove(next) }
        }
    }

    private fun isInside(g: Group, outer: Group): Boolean {
        var x = g.parent
        while (x != null) {
            if (x === outer) return true
            x = x.parent
        }
        return false
    }

    /** Forgets everything remembered and cancels the effects. */
    fun dispose() {
        root.children.toList().forEach { remove(root, it) }
        job.cancel()
    }

    companion object {
        /** The composer composing on this (main) thread, if any. */
        @JvmStatic var composing: UiComposer? = null
            internal set
    }
}

/** Hosts a composition (ComposeView): its children are the root nodes' views. */
class ComposeHostView(context: Context) : FrameLayout(context) {
    internal var composer: UiComposer? = null

    fun setParentCompositionContext(parent: Any?) {}

    fun setContent(content: (UiComposer, Int) -> Unit) {
        val c = composer ?: UiComposer(context, this).also { composer = it }
        c.setContent(content)
    }

    /** Like a composition, the host takes all the room it may have (its root fills the size). */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(exactly(widthMeasureSpec), exactly(heightMeasureSpec))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        composer?.dispose()
        composer = null
    }
}

/** The layout parameters setContent adds the host with. */
object ContentDefaults {
    @JvmField val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/*
 * Collects flow values in one of three modes chosen by kind, with state, source and action read
 * differently in each: 0 stores a Boolean result in a holder, 1 drops leading values until the
 * predicate first returns false, and 2 hands each value to withContextUndispatched.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector whose behaviour depends on [kind]:
 * 0 writes a computed flag into a state, 1 drops values while a predicate holds,
 * 2 forwards values to a block running in another context.
 */
class CollectSuspendBlock(
    val state: Any?,
    val source: Any?,
    val action: Any?,
    val kind: Byte,
) : FlowCollector<Any?> {
    /**
     * Builds mode 2: the context becomes state, its thread-context elements become source, and
     * downstream is wrapped in a SuspendBlock as action.
     */
    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) : this(
        context,
        threadContextElements(context),
        SuspendBlock(downstream, null),
        2,
    )

    override suspend fun emit(value: Any?) {
        when (kind.toInt()) {
            0 -> {
                val pair = source as InputPair
                (state as MutableValueHolder).value = if (value as Boolean) {
                    ((action as ValueHolder).value as Function2<Any?, Any?, Any?>)
                        .invoke(pair.current(), pair.latest.value) as Boolean
                } else {
                    // A false input clears the flag without calling the stored function.
                    false
                }
            }
            1 -> {
                val downstream = source as FlowCollector<Any?>
                val matched = state as Ref.BooleanRef
                if (matched.element) {
                    downstream.emit(value)
                    return
                }
                // For predicate results true, true, false, the first two values are dropped, and
                // the third and every later value are emitted.
                if (!((action as suspend (Any?) -> Any?).invoke(value) as Boolean)) {
                    matched.element = true
                    downstream.emit(value)
                }
            }
            else -> {
                withContextUndispatched(state as CoroutineContext, value, source, action as SuspendBlock)
            }
        }
    }
}

/*
 * Collects values from a flow and acts on target in a way chosen by variant: starting stylus
 * handwriting, finishing a session, writing to a sink, keeping the first value, updating progress,
 * or counting active interactions.
 */
package unnamed

import android.os.Build
import android.view.View

/**
 * Flow collector whose behaviour depends on [variant]; [target] is the object each variant acts on.
 */
class ViewEventHandler(
    @JvmField val target: Any?,
    @JvmField val variant: Byte
) : FlowSink {

    /** Finishes the session unless it is already in a terminal state. */
    fun finishIfNeeded(continuation: SuspendContinuation?): Any? {
        val session = target as SessionHandle
        val frame: FinishContinuation
        // A frame whose label has the sign bit set is a resumed one: the bit is cleared and the
        // frame is reused; otherwise a new frame wraps the caller's continuation.
        if (continuation is FinishContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = FinishContinuation(this, continuation)
        }
        val state = frame.result
        val step = frame.label
        val unit = UnitValue.INSTANCE
        if (step != 0) {
            if (step == 1) {
                CoroutineHelpers.throwOnFailure(state)
                return unit
            }
            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        CoroutineHelpers.throwOnFailure(state)
        // In a terminal state no finish call is made, and Unit is returned without suspending.
        if (session.stateFlow.currentState() !is TerminalState) {
            // Label 1 is stored before finish so that the resume returns Unit after rethrowing any
            // failure.
            frame.label = 1
            val finished = session.finish(true, frame)
            val suspended = CoroutineMarker.COROUTINE_SUSPENDED
            if (finished === suspended) {
                return suspended
            }
        }
        return unit
    }

    override fun emit(value: Any?, continuation: SuspendContinuation?): Any? {
        val unit = UnitValue.INSTANCE
        when (variant.toInt()) {
            0 -> {
                value as UnitValue
                val delegate = target as HandwritingDelegate
                // Below API 34 the value is consumed and nothing else happens.
                if (Build.VERSION.SDK_INT >= 34) {
                    delegate.getInputMethodManager().startStylusHandwriting(delegate.view as View)
                }
                return unit
            }
            1 -> {
                value as UnitValue
                return finishIfNeeded(continuation)
            }
            2 -> {
                (target as ValueSink).setValue(value)
                return unit
            }
            3 -> {
                // Keep the first value and stop collecting.
                (target as ValueRef).element = value
                // Throwing this exception ends the collection; the exception carries this handler.
                throw CollectionAbort(this)
            }
            4 -> {
                val number = (value as Number).toFloat()
                (target as ProgressOwner).progress.update(number)
                return unit
            }
            else -> {
                val event = value as InteractionEvent
                val counter = target as IntCounter
                // Press and start events add one, while PositiveEvent, stop and cancel events
                // subtract one; any other event leaves the count alone. For example, a press
                // followed by its PositiveEvent takes the count from 0 to 1 and back to 0.
                if (event !is PressEvent && event !is StartEvent) {
                    if (event is PositiveEvent || event is StopEvent || event is CancelEvent) {
                        counter.setCount(counter.getCount() - 1)
                    }
                } else {
                    counter.setCount(counter.getCount() + 1)
                }
                return unit
            }
        }
    }
}

/*
 * Sends one interaction event to a sink from a coroutine. It completes with Unit, or with the
 * suspension marker if emit suspends. Variant 0 wraps the stored press in a PositiveEvent before
 * sending it; variants 1 and 2 send the press itself and run the same steps.
 */
package unnamed

/**
 * Emits a press event into a sink; variant 0 emits the matching [PositiveEvent] instead.
 */
class FlowCollectTask private constructor(
    @JvmField val variant: Byte,
    @JvmField val sink: InteractionSink,
    @JvmField val event: PressEvent,
    completion: SuspendContinuation?
) : SuspendLambdaBase(2, completion), BinaryFunction {
    /**
     * Set before emit so that a resumed call only checks the result and returns Unit.
     */
    @JvmField var started = false

    /**
     * Its parameter order differs from the other constructor; this one builds variant 0.
     */
    constructor(event: PressEvent, sink: InteractionSink, completion: SuspendContinuation?) :
        this(0, sink, event, completion)

    constructor(sink: InteractionSink, event: PressEvent, completion: SuspendContinuation?, variant: Byte) :
        this(variant, sink, event, completion)

    /**
     * The scope is only cast; create builds the copy from the event and the sink alone.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        val scopeValue = scope as CoroutineScopeRef
        val continuation = completion as SuspendContinuation
        return when (variant.toInt()) {
            0 -> (create(continuation, scopeValue) as FlowCollectTask).invokeSuspend(unit)
            1 -> (create(continuation, scopeValue) as FlowCollectTask).invokeSuspend(unit)
            else -> (create(continuation, scopeValue) as FlowCollectTask).invokeSuspend(unit)
        }
    }

    /**
     * Each copy keeps its variant; any value other than 0 and 1 becomes variant 2.
     */
    override fun create(completion: SuspendContinuation, value: Any?): SuspendContinuation {
        return when (variant.toInt()) {
            0 -> FlowCollectTask(event, sink, completion)
            1 -> FlowCollectTask(sink, event, completion, 1)
            else -> FlowCollectTask(sink, event, completion, 2)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = UnitValue.INSTANCE
        val suspended = CoroutineMarker.COROUTINE_SUSPENDED
        when (variant.toInt()) {
            0 -> {
                if (started) {
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    val release = PositiveEvent(event)
                    started = true
                    // outcome starts as Unit and is replaced only when emit suspends, so an emit
                    // that does not suspend finishes the task right away.
                    if (sink.emit(release, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            1 -> {
                // Once started, an exception delivered by the resume is rethrown by
                // throwOnFailure; otherwise Unit is returned.
                if (started) {
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    started = true
                    if (sink.emit(event, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                if (started) {
                    CoroutineHelpers.throwOnFailure(result)
                } else {
                    CoroutineHelpers.throwOnFailure(result)
                    started = true
                    if (sink.emit(event, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}

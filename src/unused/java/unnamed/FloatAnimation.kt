package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.math.abs

class FloatAnimation(scheduler: SpecFactory) {
    var startTime: Long = Long.MIN_VALUE
    val animatable = scheduler.create(Converters.FLOAT)
    var state: FloatState = ZERO_STATE
    var running = false
    var value = 0f

    suspend fun animateToZero(
        columnsCount: SuspendBlock,
        block: FrameListener,
    ) {
        // A second concurrent call fails, because both calls would share value, state and the
        // running flag.
        if (running) Checks.fail("animateToZero called while previous animation is running")
        // Frame pacing follows the duration scale installed in the coroutine context, if any.
        val speed = coroutineContext[ContextKeys.DURATION_SCALE]?.scale() ?: 1f
        running = true
        try {
            while (true) {
                // An offset under 0.01 in magnitude counts as settled and goes straight to the
                // settle check below.
                if (abs(value) < 0.01f) break
                val dampRatio = FrameStep(this, speed, columnsCount)
                CoroutineSupport.frameClock(coroutineContext).awaitFrame(dampRatio)
                block.onFrame()
                // A zero scale stops after a single frame.
                if (speed == 0f) break
            }
            // Settle any remaining offset in one last frame.
            if (abs(value) != 0f) {
                CoroutineSupport.frameClock(coroutineContext).awaitFrame(FrameAction(this, columnsCount, 4.toByte()))
                block.onFrame()
            }
        } finally {
            // This also runs on cancellation, so the next call starts from reset state with
            // running cleared.
            startTime = Long.MIN_VALUE
            state = ZERO_STATE
            running = false
        }
    }

    companion object {
        val ZERO_STATE = FloatState(0f)
    }
}

/*
 * Press callback that launches a press task with the packed offset, waits for the press to end,
 * then launches a release task with the awaitRelease result.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScheduledRefreshCoroutine(
    val resumeWith: CoroutineScope,
    val key: ValueHolder,
    val ready: PressHandler,
    completion: Continuation<Any?>?,
) : suspend (PressScope, PointerOffset) -> Unit {

    // Starts a task when the press begins, then another one once it is released or cancelled.
    override suspend fun invoke(scope: PressScope, offset: PointerOffset) {
        val position = offset.packedValue
        // launch returns at once, so waiting for the release is not held up by this task.
        resumeWith.launch(block = PressTask(key, position, ready, null, 2))
        val released = scope.awaitRelease()
        resumeWith.launch(block = ReleaseTask(key, released, ready, null))
    }
}

/*
 * LatestValueCollector drains hook, lets one already-pending value replace each received one, and
 * launches ChannelItemBlock for the result. LifecycleCollector registers a LifecycleJobObserver
 * built from a paired enter/leave event and suspends until it is resumed or cancelled. It then
 * cancels any job that was launched and removes the observer.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

/**
 * Для каждого значения из [hook] берёт самое свежее из уже ожидающих
 * и запускает его обработку в отдельной корутине
 */
private class LatestValueCollector(
  private val hook: State,
  private val task: Reducer,
  private val scope: MutableState<Key?>,
  private val keyToExecute: MutableState<Key?>) {
    suspend fun invokeSuspend(coroutineScope: CoroutineScope) {
      for (value in hook) {
        // With A and B queued, the loop receives A, tryReceive returns B, and only B is launched.
        val keyToExec = hook.tryReceive().getOrNull() ?: value
        coroutineScope.launch(
          block = ChannelItemBlock(
            keyToExec,
            task,
            scope,
            keyToExecute
          )
        )
      }
    }

}

/**
 * Подписывает наблюдателя на [client] для состояния [ackStatus] и ждёт завершения;
 * при выходе отменяет запущенную задачу и снимает наблюдателя
 */
private class LifecycleCollector(
  private val client: LifecycleState2,
  private val ackStatus: LifecycleState,
  private val listener: CoroutineScope,
  private val droid: suspend CoroutineScope.() -> Unit
) {
suspend fun invokeSuspend() {
  // An already destroyed lifecycle returns without registering anything.
  if (client.currentState == LifecycleState.DESTROYED) return
  // These holders let the observer record its job and let finally reach both values after
  // cancellation.
  val launchedJob = Ref.ObjectRef<Job?>()
  val observer = Ref.ObjectRef<LifecycleListener?>()
  try {
    suspendCancellableCoroutine<Unit> { continuation ->
      val createEvent = when (ackStatus.ordinal) {
        2 -> LifecycleEvent.ON_CREATE
        3 -> LifecycleEvent.ON_START
        4 -> LifecycleEvent.ON_RESUME
        else -> null
      }
      // The matching leave event for the same ordinal, e.g. 3 pairs ON_START with ON_STOP.
      val destroyEvent = when (ackStatus.ordinal) {
        2 -> LifecycleEvent.ON_DESTROY
        3 -> LifecycleEvent.ON_STOP
        4 -> LifecycleEvent.ON_PAUSE
        else -> null
      }
      val captor = LifecycleJobObserver(createEvent, launchedJob, listener, destroyEvent, continuation, Mutex(), droid)
      // Stored before addObserver so finally can always remove it.
      observer.element = captor
      client.addObserver(captor)
    }
  } finally {
    // Runs on normal resumption, cancellation or exception alike.
    launchedJob.element?.cancel()
    observer.element?.let { client.removeObserver(it) }
  }
}

  }

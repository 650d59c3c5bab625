package unnamed

/** Передаёт [syncActionId] и ключ из [taskState] в [syncExecutor] */
private class IndexedStateUpdate(
private val syncExecutor: Reducer,
private val syncActionId: Int,
private val taskState: StateHolder
) {
suspend fun invokeSuspend() {
// The key is read when the job runs, not when it is created.
val key = taskState.key
syncExecutor.reduce(syncActionId, key)
}
}

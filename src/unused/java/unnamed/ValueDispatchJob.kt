package unnamed

/** Забирает сохранённое событие из состояния, оборачивает его, отдаёт в [callback] и очищает состояние */
private class ValueDispatchJob(
private val sourceExecutor: MutableState<SourceEvent?>,
private val useFirst: Boolean,
private val callback: SuspendBlock?,
) {
suspend fun invoke() {
val sourceEvent = sourceExecutor.value ?: return
val event: Event = if (useFirst) {
PositiveEvent(sourceEvent)
} else {
NegativeEvent(sourceEvent)
}
callback?.invoke(event)
// The state is cleared only after the callback returns, so a callback that throws leaves the event
// stored.
sourceExecutor.value = null
}
}

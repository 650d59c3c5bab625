/*
 * Runs a block under a mutex while holding a claim on a shared slot. It builds an entry from the
 * priority and the scope's job, passes it to the lock's claim, suspends on the mutex, and invokes
 * the block with the receiver. It then clears the slot if the slot still holds that entry and
 * unlocks the mutex, whether the block returned or threw. The resume points are label 0 (start), 1
 * (after the mutex was taken) and 2 (after the block ran). The inherited saved and captured fields
 * are reused as plain storage, so their names do not match their contents at each label.
 */
package unnamed

/**
 * Variant 0 of DataLoadTask: Compose foundation's MutatorMutex.mutate coroutine, merged by R8 into
 * the purchase loader's class. No built code starts it; its lines are kept here unchanged.
 */
class DataLoadTask {
    /**
     * Maps the arguments onto the shared constructor: the receiver goes into capturedContext, the
     * lock into capturedHolder, the priority into capturedSource and the block into
     * capturedAction; capturedTarget starts empty.
     */
    constructor(
        priority: MutationPriority,
        mutatorLock: MutatorLock,
        block: MutationBlock,
        receiver: MutationReceiver,
        completion: SuspendContinuation?
    ) : this(0, receiver, null, mutatorLock, priority, block, completion)

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return when (variant.toInt()) {
            0 -> (create(continuation, scopeValue) as DataLoadTask).invokeSuspend(unit)
        }
    }

    override fun create(completion: SuspendContinuation, value: Any?): SuspendContinuation {
        when (variant.toInt()) {
            0 -> {
                val task = DataLoadTask(
                    capturedSource as MutationPriority,
                    capturedHolder as MutatorLock,
                    capturedAction as MutationBlock,
                    capturedContext as MutationReceiver,
                    completion
                )
                // Here savedState holds the scope; the start step reads the job from it and then
                // overwrites it with the entry.
                task.savedState = value
                return task
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineMarker.COROUTINE_SUSPENDED
        when (variant.toInt()) {
            0 -> {
                var mutatorLock = capturedHolder as MutatorLock
                val step = label.toInt()
                val lock: SuspendLock
                val entry: MutatorEntry
                var outcome: Any? = null
                var failure: Throwable? = null
                if (step != 0 && step != 1) {
                    if (step != 2) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // At label 2, savedScope holds the lock, savedContext the mutex and savedState
                    // the entry, as stored just before the block ran.
                    mutatorLock = savedScope as MutatorLock
                    lock = savedContext as SuspendLock
                    entry = savedState as MutatorEntry
                    try {
                        CoroutineHelpers.throwOnFailure(result)
                        outcome = result
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    val block: BinaryFunction
                    val receiver: MutationReceiver?
                    if (step == 1) {
                        // At label 1, the lock travels in capturedTarget and the block in
                        // savedScope.
                        mutatorLock = capturedTarget as MutatorLock
                        receiver = savedListState as MutationReceiver?
                        block = savedScope as BinaryFunction
                        lock = savedContext as SuspendLock
                        entry = savedState as MutatorEntry
                        CoroutineHelpers.throwOnFailure(result)
                    } else {
                        CoroutineHelpers.throwOnFailure(result)
                        val scope = savedState as CoroutineScopeRef
                        val priority = capturedSource as MutationPriority
                        val job = scope.getCoroutineContext().get(SharedInstances.jobKey) as JobHandle
                        entry = MutatorEntry(priority, job)
                        // The entry is handed to the lock before the mutex is requested.
                        mutatorLock.claim(entry)
                        lock = mutatorLock.mutex
                        block = capturedAction as MutationBlock
                        receiver = capturedContext as MutationReceiver?
                        savedState = entry
                        savedContext = lock
                        savedScope = block
                        savedListState = receiver
                        capturedTarget = mutatorLock
                        label = 1
                        if (lock.lock(this) === suspended) {
                            return suspended
                        }
                    }
                    // The storage is rewritten for label 2 before the block runs; capturedTarget
                    // is cleared because the lock now sits in savedScope.
                    try {
                        savedState = entry
                        savedContext = lock
                        savedScope = mutatorLock
                        savedListState = null
                        capturedTarget = null
                        label = 2
                        outcome = block.invoke(receiver, this)
                    } catch (e: Throwable) {
                        failure = e
                    }
                    // A block that threw does not return here; it falls through to the release
                    // code.
                    if (failure == null && outcome === suspended) {
                        return suspended
                    }
                }
                val pendingFailure = failure
                // The failure is rethrown inside the try so that the catch unlocks the mutex
                // before the exception leaves.
                if (pendingFailure != null) {
                    try {
                        // Release the slot only if it still holds this entry.
                        val current = mutatorLock.current
                        // The compare-and-set is retried only while the slot still holds this
                        // entry; if another entry replaced it, the loop stops and leaves that
                        // entry in place.
                        while (!current.compareAndSet(entry, null) && current.get() === entry) {
                        }
                        throw pendingFailure
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                }
                try {
                    val current = mutatorLock.current
                    while (!current.compareAndSet(entry, null) && current.get() === entry) {
                    }
                } catch (e: Throwable) {
                    lock.unlock(null)
                    throw e
                }
                // On success the mutex is released and the block's result is returned.
                lock.unlock(null)
                return outcome
            }
        }
    }
}

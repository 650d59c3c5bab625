package unnamed

import android.content.Context

/**
 * Coroutine body with two variants: variant 0 runs a block while holding a [MutatorLock],
 * variant 1 loads the server lists and the account status into UI state.
 */
class DataLoadTask private constructor(
    @JvmField val variant: Byte,
    @JvmField val capturedContext: Any?,
    @JvmField var capturedTarget: Any?,
    @JvmField val capturedHolder: Any?,
    @JvmField val capturedSource: Any?,
    @JvmField val capturedAction: Any?,
    completion: SuspendContinuation?
) : SuspendLambdaBase(2, completion), BinaryFunction {
    /**
     * Resume point. Variant 0 uses 0 (start), 1 (waiting for the mutex) and 2 (block running).
     * Variant 1 uses 0 (start), 1 (servers loading), 2 (paid servers loading) and 3 (account
     * status loading).
     */
    @JvmField var label: Byte = 0
    /**
     * These saved fields carry locals across a suspension. Their meaning depends on variant and
     * label, and they are reassigned before each suspending call.
     */
    @JvmField var savedScope: Any? = null
    @JvmField var savedContext: Any? = null
    @JvmField var savedState: Any? = null
    @JvmField var savedListState: Any? = null

    constructor(
        context: Context,
        serversState: MutableValue,
        paidServersState: MutableValue,
        errorState: MutableValue,
        activeState: MutableValue,
        completion: SuspendContinuation?
    ) : this(1, context, serversState, paidServersState, errorState, activeState, completion)

    constructor(
        priority: MutationPriority,
        mutatorLock: MutatorLock,
        block: MutationBlock,
        receiver: MutationReceiver,
        completion: SuspendContinuation?
    ) : this(0, receiver, null, mutatorLock, priority, block, completion)

    /**
     * Both variants behave the same here: they build a fresh task through create and start it with
     * Unit, so this instance only serves as a template.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val unit = UnitValue.INSTANCE
        val scopeValue = scope as CoroutineScopeRef
        val continuation = completion as SuspendContinuation
        return when (variant.toInt()) {
            0 -> (create(continuation, scopeValue) as DataLoadTask).invokeSuspend(unit)
            else -> (create(continuation, scopeValue) as DataLoadTask).invokeSuspend(unit)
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
                // Variant 0 keeps the scope in savedState, which step 0 reads back as the
                // coroutine scope.
                task.savedState = value
                return task
            }
            else -> {
                val task = DataLoadTask(
                    capturedContext as Context,
                    capturedTarget as MutableValue,
                    capturedHolder as MutableValue,
                    capturedSource as MutableValue,
                    capturedAction as MutableValue,
                    completion
                )
                // Variant 1 keeps the scope in savedScope instead.
                task.savedScope = value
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
                // Any label other than 0, 1 or 2 means resume was called on a task that was never
                // started.
                if (step != 0 && step != 1) {
                    if (step != 2) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // After the block suspends, locals are gone, so the lock owner, mutex and
                    // entry come back from the fields stored at label 2.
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
                        // The entry ties the priority to this coroutine's job, so the slot records
                        // which job holds the lock.
                        val job = scope.getCoroutineContext().get(SharedInstances.jobKey) as JobHandle
                        entry = MutatorEntry(priority, job)
                        // The slot is claimed before waiting on the mutex.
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
                    try {
                        savedState = entry
                        savedContext = lock
                        // At label 2 savedScope holds the MutatorLock rather than the block, which
                        // is how the step 2 branch restores it.
                        savedScope = mutatorLock
                        savedListState = null
                        capturedTarget = null
                        label = 2
                        outcome = block.invoke(receiver, this)
                    } catch (e: Throwable) {
                        failure = e
                    }
                    // A thrown failure, or a block that finished without suspending, falls through
                    // to release the slot and the mutex here.
                    if (failure == null && outcome === suspended) {
                        return suspended
                    }
                }
                val pendingFailure = failure
                // The catch also receives the rethrown pendingFailure, so the mutex is unlocked
                // before any failure propagates.
                if (pendingFailure != null) {
                    try {
                        // Release the slot only if it still holds this entry.
                        val current = mutatorLock.current
                        // The loop ends once the slot is cleared or once another entry has
                        // replaced this one, so a newer holder is never removed.
                        while (!current.compareAndSet(entry, null) && current.get() === entry) {
                        }
                        throw pendingFailure
                    } catch (e: Throwable) {
                        lock.unlock(null)
                        throw e
                    }
                }
                // On success the slot is cleared in the same way, then the mutex is unlocked and
                // the block's result is returned.
                try {
                    val current = mutatorLock.current
                    while (!current.compareAndSet(entry, null) && current.get() === entry) {
                    }
                } catch (e: Throwable) {
                    lock.unlock(null)
                    throw e
                }
                lock.unlock(null)
                return outcome
            }
            else -> {
                val airportApi = SharedInstances.airportApi
                val context = capturedContext as Context
                val scope = savedScope as CoroutineScopeRef?
                val step = label.toInt()
                val unit = UnitValue.INSTANCE
                val statusTarget: MutableValue
                var status: Any? = null
                // A failed account status load ends the task with Unit and sets no error message.
                if (step == 3) {
                    statusTarget = savedState as MutableValue
                    try {
                        CoroutineHelpers.throwOnFailure(result)
                        status = result
                    } catch (e: Throwable) {
                        return unit
                    }
                } else {
                    if (step != 0 && step != 1 && step != 2) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    var loadFailure: Throwable? = null
                    val paidTarget: MutableValue
                    var paidList: Any? = null
                    if (step == 2) {
                        paidTarget = savedState as MutableValue
                        try {
                            CoroutineHelpers.throwOnFailure(result)
                            paidList = result
                        } catch (e: Throwable) {
                            loadFailure = e
                        }
                    } else {
                        val serversTarget: MutableValue
                        var servers: Any? = null
                        var loadContext: Context? = null
                        if (step == 1) {
                            serversTarget = savedListState as MutableValue
                            paidTarget = savedState as MutableValue
                            loadContext = savedContext as Context?
                            try {
                                CoroutineHelpers.throwOnFailure(result)
                                servers = result
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        } else {
                            CoroutineHelpers.throwOnFailure(result)
                            serversTarget = capturedTarget as MutableValue
                            paidTarget = capturedHolder as MutableValue
                            try {
                                // These fields must be saved before loadServers, because a resume
                                // at label 1 reads them.
                                savedScope = scope
                                savedContext = context
                                savedState = paidTarget
                                savedListState = serversTarget
                                label = 1
                                servers = airportApi.loadServers(context, this)
                                if (servers === suspended) {
                                    return suspended
                                }
                                loadContext = context
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        }
                        // The paid list is requested only after the server list loaded and was
                        // stored. A servers failure skips it and goes straight to error reporting.
                        if (loadFailure == null) {
                            try {
                                serversTarget.setValue(servers as List<*>)
                                savedScope = scope
                                savedContext = null
                                savedState = paidTarget
                                savedListState = null
                                label = 2
                                // loadContext is the captured context on a direct run, or the
                                // saved one when resumed at label 1.
                                paidList = airportApi.loadPaidServers(loadContext, this)
                                if (paidList === suspended) {
                                    return suspended
                                }
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        }
                    }
                    val pendingFailure = loadFailure
                    // A failure while storing the paid list is reported like a load failure.
                    val loadOutcome: Any = if (pendingFailure == null) {
                        try {
                            paidTarget.setValue(paidList as List<*>)
                            unit
                        } catch (e: Throwable) {
                            ResultFailure(e)
                        }
                    } else {
                        ResultFailure(pendingFailure)
                    }
                    val errorTarget = capturedSource as MutableValue
                    val error = Results.exceptionOrNull(loadOutcome)
                    // The error state is written only on failure and is not cleared on success.
                    if (error != null) {
                        errorTarget.setValue(ErrorMessages.describe(error))
                    }
                    // The account status is loaded whatever happened with the server lists.
                    statusTarget = capturedAction as MutableValue
                    try {
                        val accountApi = SharedInstances.accountApi
                        savedScope = null
                        savedContext = null
                        savedState = statusTarget
                        savedListState = null
                        label = 3
                        status = accountApi.loadAccountStatus(context, this)
                        if (status === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        return unit
                    }
                }
                try {
                    statusTarget.setValue((status as AccountStatus).active)
                } catch (e: Throwable) {
                    // A failed status update is ignored.
                }
                return unit
            }
        }
    }
}

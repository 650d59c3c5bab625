package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body of the purchase screen's loader (variant 1): loads the plans, the pay options and
 * the invite state into UI state. Variant 0 (a library mutex coroutine) is kept in src/unused.
 */
class DataLoadTask private constructor(
    @JvmField val variant: Byte,
    @JvmField val capturedContext: Any?,
    @JvmField var capturedTarget: Any?,
    @JvmField val capturedHolder: Any?,
    @JvmField val capturedSource: Any?,
    @JvmField val capturedAction: Any?,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), (Any?, Any?) -> Any? {
    /**
     * Resume point (variant 0's are with it in src/unused).
     * Variant 1 uses 0 (start), 1 (servers loading), 2 (paid servers loading) and 3 (account
     * status loading).
     */
    @JvmField var label: Byte = 0
    /**
     * These saved fields carry locals across a suspension. Their meaning depends on the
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
        completion: Continuation<Any?>?
    ) : this(1, context, serversState, paidServersState, errorState, activeState, completion)

    /**
     * The loader builds a fresh task through create and starts it with
     * Unit, so this instance only serves as a template.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val unit = Unit
        val scopeValue = scope as CoroutineScope
        val continuation = completion as Continuation<Any?>
        return when (variant.toInt()) {
            else -> (create(continuation, scopeValue) as DataLoadTask).invokeSuspend(unit)
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        when (variant.toInt()) {
            else -> {
                val task = DataLoadTask(
                    capturedContext as Context,
                    capturedTarget as MutableValue,
                    capturedHolder as MutableValue,
                    capturedSource as MutableValue,
                    capturedAction as MutableValue,
                    completion
                )
                // The loader keeps the scope in savedScope.
                task.savedScope = value
                return task
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (variant.toInt()) {
            else -> {
                val airportApi = ApiService
                val context = capturedContext as Context
                val scope = savedScope as CoroutineScope?
                val step = label.toInt()
                val unit = Unit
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
                        error("call to 'resume' before 'invoke' with coroutine")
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
                                servers = CoroutineHelpers.call(this) { airportApi.fetchPlans(context) }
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
                                serversTarget.value = servers as List<*>
                                savedScope = scope
                                savedContext = null
                                savedState = paidTarget
                                savedListState = null
                                label = 2
                                // loadContext is the captured context on a direct run, or the
                                // saved one when resumed at label 1.
                                paidList = CoroutineHelpers.call(this) { airportApi.fetchPayOptions(loadContext!!) }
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
                    val loadOutcome: Result<Unit> = if (pendingFailure == null) {
                        try {
                            paidTarget.value = paidList as List<*>
                            Result.success(unit)
                        } catch (e: Throwable) {
                            Result.failure(e)
                        }
                    } else {
                        Result.failure(pendingFailure)
                    }
                    val errorTarget = capturedSource as MutableValue
                    val error = loadOutcome.exceptionOrNull()
                    // The error state is written only on failure and is not cleared on success.
                    if (error != null) {
                        errorTarget.value = PurchaseScreens.getErrorMessage(error)
                    }
                    // The account status is loaded whatever happened with the server lists.
                    statusTarget = capturedAction as MutableValue
                    try {
                        val accountApi = ApiService
                        savedScope = null
                        savedContext = null
                        savedState = statusTarget
                        savedListState = null
                        label = 3
                        status = CoroutineHelpers.call(this) { accountApi.createInvite(context) }
                        if (status === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        return unit
                    }
                }
                try {
                    statusTarget.value = (status as InviteInfo).pendingBonus
                } catch (e: Throwable) {
                    // A failed status update is ignored.
                }
                return unit
            }
        }
    }
}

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
     * Variant 1 uses 0 (start), 1 (plans loading), 2 (payment networks loading) and 3 (invite
     * loading).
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
        plansState: MutableValue,
        networksState: MutableValue,
        errorState: MutableValue,
        inviteAppliedState: MutableValue,
        completion: Continuation<Any?>?
    ) : this(1, context, plansState, networksState, errorState, inviteAppliedState, completion)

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
                val context = capturedContext as Context
                val scope = savedScope as CoroutineScope?
                val step = label.toInt()
                val unit = Unit
                val inviteAppliedTarget: MutableValue
                var invite: Any? = null
                // A failed invite load ends the task with Unit and sets no error message.
                if (step == 3) {
                    inviteAppliedTarget = savedState as MutableValue
                    try {
                        CoroutineHelpers.throwOnFailure(result)
                        invite = result
                    } catch (e: Throwable) {
                        return unit
                    }
                } else {
                    if (step != 0 && step != 1 && step != 2) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    var loadFailure: Throwable? = null
                    val networksTarget: MutableValue
                    var networks: Any? = null
                    if (step == 2) {
                        networksTarget = savedState as MutableValue
                        try {
                            CoroutineHelpers.throwOnFailure(result)
                            networks = result
                        } catch (e: Throwable) {
                            loadFailure = e
                        }
                    } else {
                        val plansTarget: MutableValue
                        var plans: Any? = null
                        var loadContext: Context? = null
                        if (step == 1) {
                            plansTarget = savedListState as MutableValue
                            networksTarget = savedState as MutableValue
                            loadContext = savedContext as Context?
                            try {
                                CoroutineHelpers.throwOnFailure(result)
                                plans = result
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        } else {
                            CoroutineHelpers.throwOnFailure(result)
                            plansTarget = capturedTarget as MutableValue
                            networksTarget = capturedHolder as MutableValue
                            try {
                                // These fields must be saved before fetchPlans, because a resume
                                // at label 1 reads them.
                                savedScope = scope
                                savedContext = context
                                savedState = networksTarget
                                savedListState = plansTarget
                                label = 1
                                plans = CoroutineHelpers.call(this) { ApiService.fetchPlans(context) }
                                if (plans === suspended) {
                                    return suspended
                                }
                                loadContext = context
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        }
                        // The networks are requested only after the plans loaded and were stored.
                        // A plans failure skips them and goes straight to error reporting.
                        if (loadFailure == null) {
                            try {
                                plansTarget.value = plans as List<*>
                                savedScope = scope
                                savedContext = null
                                savedState = networksTarget
                                savedListState = null
                                label = 2
                                // loadContext is the captured context on a direct run, or the
                                // saved one when resumed at label 1.
                                networks = CoroutineHelpers.call(this) { ApiService.fetchPayOptions(loadContext!!) }
                                if (networks === suspended) {
                                    return suspended
                                }
                            } catch (e: Throwable) {
                                loadFailure = e
                            }
                        }
                    }
                    val pendingFailure = loadFailure
                    // A failure while storing the networks is reported like a load failure.
                    val loadOutcome: Result<Unit> = if (pendingFailure == null) {
                        try {
                            networksTarget.value = networks as List<*>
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
                    // The invite is loaded whatever happened with the plans and networks.
                    inviteAppliedTarget = capturedAction as MutableValue
                    try {
                        savedScope = null
                        savedContext = null
                        savedState = inviteAppliedTarget
                        savedListState = null
                        label = 3
                        invite = CoroutineHelpers.call(this) { ApiService.createInvite(context) }
                        if (invite === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        return unit
                    }
                }
                try {
                    inviteAppliedTarget.value = (invite as InviteInfo).pendingBonus
                } catch (e: Throwable) {
                    // A failed invite-applied update is ignored.
                }
                return unit
            }
        }
    }
}

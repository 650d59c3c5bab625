/*
 * Sets the loading flag and clears the error. It then calls the airport API's signIn with the
 * airport id, the base URL and the username, and stores the returned account in accountState. A
 * failure from signIn or from the store becomes a message in errorState, and loadingState is set
 * back to false at the end in both cases.
 */
package unnamed

import android.content.Context

/**
 * Signs in to an airport and stores the resulting account, tracking loading and error state.
 */
class StateRefreshTask(
    @JvmField val loadingState: MutableValue,
    @JvmField val errorState: MutableValue,
    @JvmField val appContext: Context,
    @JvmField val airport: Airport,
    @JvmField val baseUrlState: MutableValue,
    @JvmField val usernameState: MutableValue,
    @JvmField val accountState: MutableValue,
    completion: SuspendContinuation?
) : SuspendLambdaBase(2, completion), BinaryFunction {
    /**
     * Holds the account state across the signIn suspension; a resumed call writes the result into
     * it.
     */
    @JvmField var pendingTarget: MutableValue? = null
    @JvmField var started = false
    @JvmField var scope: Any? = null

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val scopeValue = scope as CoroutineScopeRef
        return (create(completion as SuspendContinuation, scopeValue) as StateRefreshTask)
            .invokeSuspend(UnitValue.INSTANCE)
    }

    override fun create(completion: SuspendContinuation, value: Any?): SuspendContinuation {
        val task = StateRefreshTask(
            loadingState,
            errorState,
            appContext,
            airport,
            baseUrlState,
            usernameState,
            accountState,
            completion
        )
        task.scope = value
        return task
    }

    override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitValue.INSTANCE
        var outcome = result
        var failure: Throwable? = null
        val target: MutableValue?
        if (started) {
            target = pendingTarget
            try {
                CoroutineHelpers.throwOnFailure(result)
            } catch (e: Throwable) {
                failure = e
            }
        } else {
            CoroutineHelpers.throwOnFailure(result)
            loadingState.setValue(true)
            errorState.setValue(null)
            target = accountState
            try {
                val airportApi = SharedInstances.airportApi
                val airportId = airport.id
                // A null base URL makes this cast throw inside the try, so it is reported through
                // errorState rather than escaping.
                val baseUrl = baseUrlState.getValue() as String
                val username = usernameState.getValue() as String?
                scope = null
                pendingTarget = target
                started = true
                outcome = airportApi.signIn(appContext, airportId, baseUrl, username, this)
            } catch (e: Throwable) {
                failure = e
            }
            val suspended = CoroutineMarker.COROUTINE_SUSPENDED
            // Only a successful call that suspended returns here; the resume continues in the
            // started branch.
            if (failure == null && outcome === suspended) {
                return suspended
            }
        }
        val pendingFailure = failure
        val loadOutcome: Any = if (pendingFailure == null) {
            try {
                // A result of the wrong type throws on the cast and is turned into a failure
                // result.
                target!!.setValue(outcome as AirportAccount)
                unit
            } catch (e: Throwable) {
                ResultFailure(e)
            }
        } else {
            ResultFailure(pendingFailure)
        }
        val error = Results.exceptionOrNull(loadOutcome)
        if (error != null) {
            errorState.setValue(ErrorMessages.describe(error))
        }
        loadingState.setValue(false)
        return unit
    }
}

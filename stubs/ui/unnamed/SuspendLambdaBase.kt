// Stand-in: the base of the app's decompiled suspend lambdas. Kotlin sources cannot extend the
// standard library's internal SuspendLambda, so this class plays its part (create, invokeSuspend,
// resume to the completion), with the two helpers those bodies call.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.delay as coroutineDelay

abstract class SuspendLambdaBase(
    arity: Int,
    private val completion: Continuation<Any?>?
) : Continuation<Any?> {

    override val context: CoroutineContext get() = completion!!.context

    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(result.fold({ it }, { CoroutineHelpers.Failure(it) })) }
        if (outcome.getOrNull() === COROUTINE_SUSPENDED) return
        completion!!.resumeWith(outcome)
    }
}

object CoroutineHelpers {
    /** A failed resume value, as invokeSuspend receives it. */
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }

    /** Calls a suspend function with an explicit continuation, resumed through its dispatcher. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> call(continuation: Continuation<*>, block: suspend () -> T): Any? {
        val cont = continuation as Continuation<T>
        val dispatched = cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
        return (block as Function1<Continuation<T>, Any?>).invoke(dispatched)
    }

    @JvmStatic
    fun delay(millis: Long, continuation: Continuation<*>): Any? = call(continuation) { coroutineDelay(millis) }
}

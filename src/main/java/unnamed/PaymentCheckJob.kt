/*
 * Polls an order every five seconds until its status is "paid". Each poll time is stamped on the
 * source, and each fetched order is passed to the callback. The completion step runs after that,
 * and any error it throws is swallowed.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

class PaymentCheckJob(
    private val input: Payment,
    private val source: Timestamped,
    private val context: Context,
    private val callback: (Payment) -> Unit,
    completion: Continuation<*>?
) : suspend (Any?) -> Unit {
    /** The effect body, as the screen launches it. */
    override suspend fun invoke(scope: Any?) = invoke()

    suspend fun invoke() {
        var current: Payment = input
        // A failed fetch keeps the last known payment and polling continues; an input that is
        // already paid skips polling entirely.
        while (current.status != "paid") {
            delay(5000L)
            val now = System.currentTimeMillis()
            source.setTimestamp(now)
            val fetched = try {
                ApiService.fetchOrder(context, input.id)
            } catch (e: Throwable) {
                null
            }
            if (fetched != null) {
                current = fetched
                callback.invoke(fetched)
            }
        }
        runCatching { PaymentCompletion.onPaid(context) }
    }
}

/*
 * Fetches through the primary source, turning any throwable into a failure that carries a code
 * from the fallback; the paired flag is always true.
 */
package unnamed

class RetryingRequest(
    private val primary: ConfigSource,
    private val fallback: FallbackHandler,
    private val retry: Boolean
) {
    suspend fun invoke(): Pair<FetchResult, Boolean> {
        val result: FetchResult = try {
            primary.fetch(true, fallback)
        } catch (throwable: Throwable) {
            val value = (fallback.codeFor(retry) as Number).toInt()
            FetchFailure(throwable, value)
        }
        return Pair(result, true)
    }
}

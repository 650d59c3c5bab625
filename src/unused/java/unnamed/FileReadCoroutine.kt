/*
 * Suspend lambda whose kind picks the job: mode 0 runs an UpdateBlock and reports its outcome into
 * a pending result, and mode 1 reads a FileSource's file through readContent.
 */
package unnamed

import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext

class FileReadCoroutine private constructor(
    private val kind: Byte,
    private val host: Any?,
    private val target: Any?,
) : suspend () -> Any? {
    constructor(host: UpdateHost, pending: PendingUpdate, completion: Continuation<Any?>?) : this(0, host, pending)

    constructor(source: FileSource, completion: Continuation<Any?>?) : this(1, null, source)

    override suspend fun invoke(): Any? = when (kind.toInt()) {
        0 -> completeUpdate()
        else -> readFile()
    }

    // Runs the update in the caller's context and completes the pending result with its outcome.
    private suspend fun completeUpdate(): Boolean {
        val pending = target as PendingUpdate
        val result = pending.result
        // runCatching turns a thrown exception into a failure, so errors reach the pending result
        // instead of the caller, and completeWith's Boolean is returned.
        return result.completeWith(runCatching {
            // Elements of the current context replace any in pending.context with the same key.
            withContext(pending.context + coroutineContext, UpdateBlock(host as UpdateHost, pending, null, null))
        })
    }

    // A missing file yields the default content; a file that exists but cannot be opened is retried once.
    private suspend fun readFile(): Any? {
        val file = (target as FileSource).file
        try {
            return FileInputStream(file).use { readContent(it) }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is also thrown for a file that exists but cannot be opened,
            // and only that case is retried.
            if (!file.exists()) {
                return FallbackContent(true)
            }
            try {
                return FileInputStream(file).use { readContent(it) }
            } catch (e: Exception) {
                // A second FileNotFoundException is rethrown through fileError with the parent
                // directory, and any other failure passes unchanged.
                throw if (e is FileNotFoundException) fileError(file.parent, e) else e
            }
        }
    }
}

package unnamed

import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext

/** Выполняет [ReadBlock] в контексте из [config] и передаёт результат или ошибку в его отложенное значение */
private class UpdateCompletionJob(
val configWithValueFile: StorageSource,
val config: ConfigSource
) {
suspend fun invokeSuspend(): Boolean {
val closer = config.deferred
// Any failure inside the block completes the deferred exceptionally instead of escaping.
return closer.completeWith(runCatching {
val context = config.context + coroutineContext
withContext(context, ReadBlock(configWithValueFile, config, null))
})
}
}

/** Читает данные из файла; если файла нет - возвращает [Success] с `true`, если он появился - открывает ещё раз */
private class FileReadJob(
private val file: FileRef
) {
suspend fun invokeSuspend(): Any? {
val fileToRead = file.file
try {
return FileInputStream(fileToRead).use { readPreferences(it) }
} catch (e: FileNotFoundException) {
// If the file still does not exist, there is no data yet. If it appeared meanwhile, it is opened
// once more.
if (!fileToRead.exists()) {
return Success(true)
}
}
try {
return fileToRead.let(::FileInputStream).use { readPreferences(it) }
} catch (exception: Exception) {
// Only a not-found error on the second attempt goes through FileNotFoundHandler with the parent
// directory.
if (exception is FileNotFoundException) {
throw FileNotFoundHandler.handle(fileToRead.parent, exception)
} else {
throw exception
}
}
}
}

package pt.iservices.ismedia.helpers

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import timber.log.Timber

sealed class DeleteResult {
    data class Success(val count: Int) : DeleteResult()
    /**
     * Partial outcome: deletedCount counts removals that still succeeded alongside the reported
     * failures.
     */
    data class Error(val deletedCount: Int, val failureReport: Map<String, String>) : DeleteResult()
}

/**
 * Deletes a list of files on the IO dispatcher, yielding before each file
 * so the deletion can be cancelled between files.
 *
 * `yield()` throws CancellationException whenever the calling Job is cancelled,
 * so the remaining files are then left untouched.
 * Files that exist but could not be deleted are reported by absolute path.
 */
suspend fun deleteFiles(files: List<File>): DeleteResult = withContext(Dispatchers.IO) {
    var deleted = 0
    val errors = HashMap<String, String>()

    try {
        files.forEach { file ->
            // Yield before each file so a cancellation is noticed right away.
            yield()

            val key = file.absolutePath
            // yield() sits outside this try, so a CancellationException still stops the loop
            // instead of being recorded as a file error.
            try {
                // Missing files are neither counted nor reported.
                if (file.exists()) {
                    if (file.delete()) {
                        deleted++
                    } else {
                        // The reason is inferred from writability after the delete has already
                        // failed.
                        errors[key] = if (!file.canWrite()) {
                            "Permission Denied (Read-Only)"
                        } else {
                            "Locked by System/MediaScanner"
                        }
                    }
                }
            } catch (ex: Exception) {
                errors[key] = ex.localizedMessage ?: ex.javaClass.simpleName
            }
        }
    } finally {
        // Reached both on normal completion and on cancellation.
        Timber.d("Cleanup coroutine finished or cancelled")
    }

    // Error still carries the count of files that were deleted.
    if (errors.isEmpty()) {
        DeleteResult.Success(deleted)
    } else {
        DeleteResult.Error(deleted, errors)
    }
}

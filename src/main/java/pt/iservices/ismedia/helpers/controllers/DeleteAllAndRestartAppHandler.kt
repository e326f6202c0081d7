/*
 * Logs how a file cleanup turned out and then restarts the app. It is written as a (DeleteResult)
 * -> Unit, so an instance can be passed as the onResult callback of deleteAllCachedFiles. An Error
 * result goes to Timber and to AppLoggerBridge, with one line for each failed path. A Success is
 * only logged at debug level.
 */
package pt.iservices.ismedia.helpers.controllers

import java.io.File

import pt.iservices.ismedia.helpers.DeleteResult
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.restartApp

import timber.log.Timber

/**
 * A function that will handle the app reset after
 * files are deleted, whether it has errors or not.
 */
internal class DeleteAllAndRestartAppHandler(
    private val filesToRemove: List<File>,
    private val controller: MediaPlayerController
) : (DeleteResult) -> Unit {
    override fun invoke(result: DeleteResult) {
        try {
            when (result) {
                is DeleteResult.Error -> {
                    // filesToRemove only serves as the total here, giving for example "Deleted
                    // `3`/`5` files, but `2` failed."
                    Timber.e("Deleted `${result.deletedCount}`/`${filesToRemove.size}` files, but `${result.failureReport.size}` failed.")
                    val msgFailures = "Cleanup Failures:\n${result.failureReport.map { "Failed to delete file at: `${it.key}` | Error: `${it.value}`" }.joinToString("\n")}"
                    Timber.w(msgFailures)
                    AppLoggerBridge.log(EventType.FILE_ERROR, msgFailures)
                }
                is DeleteResult.Success -> {
                    Timber.d("Cleanup Success `${result.count}` files deleted.")
                }
            }
        } catch (e: Exception) {
            // Tries localizedMessage and then message, so the logged text is never null.
            val msg = e.localizedMessage ?: e.message ?: "Fail to delete files!"
            Timber.e(e, msg)
            AppLoggerBridge.log(EventType.FILE_ERROR, msg, e)
        } finally {
            // It should reset the app no matter what happens or not...
            controller.context.restartApp()
        }
    }
}

package pt.iservices.ismedia.helpers.logger

import java.io.File
import timber.log.Timber

/**
 * Forces the current active log file to be uploaded immediately.
 *
 * It checks if the current log has content, rotates it if necessary, and then flushes all pending
 * log files to be processed by the `processAllLogQueue` function.
 */
internal suspend fun forceLogUpload() {
    val currentLog = File(AppLogger.logDirectory, AppLogger.currentLogFileName)
    // Only a non-empty current file is rotated; already queued files are flushed below either way.
    if (currentLog.exists() && currentLog.length() > 0) {
        Timber.d("Force logs upload requested! Rotating `${currentLog.name}`")
        AppLogger.rotateLogFile(currentLog)
    }
    AppLogger.processAllLogQueue()
}

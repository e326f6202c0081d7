package pt.iservices.ismedia.helpers.logger

/**
 * Performs one stale-log scan/queue operation when the logger starts.
 */
suspend fun checkStaleLogFilesAtStart() {
    // Any exception from the scan propagates to the caller, because nothing here catches it.
    AppLogger.checkAndQueueStaleLogFiles()
}

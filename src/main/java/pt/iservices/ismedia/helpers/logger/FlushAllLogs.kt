package pt.iservices.ismedia.helpers.logger

/**
 * Forces the immediate upload of all pending logs.
 *
 * This function is a manual trigger for processing all queued log files. It directly calls
 * [AppLogger.processAllLogQueue].
 */
internal suspend fun flushAllLogs() = AppLogger.processAllLogQueue()

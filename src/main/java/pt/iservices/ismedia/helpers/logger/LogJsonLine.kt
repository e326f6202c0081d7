package pt.iservices.ismedia.helpers.logger

/**
 * Internal suspend function to write a pre-formatted JSON log line to the log file.
 */
internal suspend fun logJsonLine(jsonLine: String) = AppLogger.writeLogEntry(jsonLine)

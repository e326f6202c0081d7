package pt.iservices.ismedia.helpers.logger

import java.util.LinkedList
import timber.log.Timber

/**
 * Reads recent log entries from the current log file.
 *
 * This method reads a specified number of the most recent valid log lines, deserializing them into `AppLogEntry` objects.
 *
 * @param count The number of historical log entries to retrieve.
 * @return A list of the most recent valid `AppLogEntry` objects.
 */
internal fun getRecentLogs(count: Int): List<AppLogEntry> {
    val currentLogFile = AppLogger.currentLogFile
    if (currentLogFile == null) {
        return emptyList()
    }
    if (currentLogFile.exists().not()) return emptyList()

    val logQueue = LinkedList<String>()

    try {
        currentLogFile.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                if (line.isNotBlank()) {
                    logQueue.add(line)
                    // Keeps only the last count non-blank lines, e.g. count 3 over lines a..e
                    // leaves c, d, e. A zero or negative count leaves none.
                    if (logQueue.size > count) { logQueue.removeFirst() }
                }
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Log read failed")
        return emptyList()
    }

    // Unparseable lines are dropped after the window is filled, so fewer than count entries may
    // return.
    return logQueue.mapNotNull { line ->
        try { AppLogger.GSON.fromJson(line, AppLogEntry::class.java) } catch (_: Exception) { null }
    }
}

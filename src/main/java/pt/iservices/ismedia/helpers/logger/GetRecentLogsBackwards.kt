package pt.iservices.ismedia.helpers.logger

import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import timber.log.Timber

/**
 * Reads the most recent log entries by reading the current log file from the end backwards.
 *
 * It reads the file from the last byte backwards until it has collected the requested number of valid
 * log entries. This avoids reading from the beginning of the file, which could contain older logs.
 *
 * @param count The number of recent log entries to retrieve.
 * @return A list of the most recent `AppLogEntry` objects, in chronological order.
 */
internal fun getRecentLogsBackwards(count: Int): List<AppLogEntry> {
    val file = AppLogger.currentLogFile ?: return emptyList()
    if (file.exists().not() || file.length() == 0L) return emptyList()

    val logs = mutableListOf<AppLogEntry>()

    try {
        RandomAccessFile(file, "r").use { raf ->
            var pointer = file.length() - 1

            val byteBuffer = ByteArrayOutputStream()

            // Ends once count entries are parsed; a zero or negative count reads nothing.
            while (pointer >= 0 && logs.size < count) {
                raf.seek(pointer)
                val readByte = raf.read()

                // A trailing newline or blank line leaves the buffer empty, so nothing is parsed
                // for it.
                if (readByte == '\n'.code) {
                    // Found the end of a line (which is the start of the line on disk)
                    if (byteBuffer.size() > 0) {
                        val lineBytes = byteBuffer.toByteArray()
                        // Reverse the bytes because we read the file backwards
                        val reversedBytes = lineBytes.reversedArray()
                        // Reversing the whole line restores its on-disk byte order, so multibyte
                        // UTF-8 characters decode intact.
                        val line = String(reversedBytes, Charsets.UTF_8)

                        val entry = AppLogger.parseLogLine(line)
                        // Unparseable lines don't count, so the scan continues further back.
                        if (entry != null) {
                            logs.add(0, entry) // Add to the beginning of the list
                        }
                        byteBuffer.reset()
                    }
                } else if (readByte == '\r'.code) {
                    // It's a carriage return, ignore it in multiline logic
                } else {
                    // Add the byte to the buffer
                    byteBuffer.write(readByte)
                }
                pointer--
            }

            // If we reached the beginning of the file, parse any remaining buffer
            if (logs.size < count && byteBuffer.size() > 0) {
                val lineBytes = byteBuffer.toByteArray()
                val reversedBytes = lineBytes.reversedArray()
                val line = String(reversedBytes, Charsets.UTF_8)
                val entry = AppLogger.parseLogLine(line)
                if (entry != null) {
                    logs.add(0, entry)
                }
            }
        }
    } catch (e: Exception) {
        // Entries parsed before the failure are still returned.
        Timber.e(e, "Reverse log read failed")
    }

    return logs
}

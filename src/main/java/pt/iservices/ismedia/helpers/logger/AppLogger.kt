package pt.iservices.ismedia.helpers.logger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.JsonWriter
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pt.iservices.ismedia.helpers.BaseManager
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.ws.ApiUtils
import pt.iservices.ismedia.ws.model.machineIdentifier
import timber.log.Timber

/**
 * Entries are appended as one JSON object per line to current_app_<prefix>_log.log. That file is
 * renamed to log_<prefix>_<millis>.pending, and pending files are uploaded in batches and deleted
 * once the upload succeeds.
 */
object AppLogger : BaseManager() {

    private const val TAG = "AppLogger"
    private const val JOB_DELAY_MILLIS = 30 * 60 * 1000L // 30 Minutes

    /**
     * Size is checked before each write, so a file can pass this limit by one line before it
     * rotates.
     */
    private const val MAX_FILE_SIZE_BYTES = 1 * 1024 * 1024L // 1MB Limit

    /**
     * For example, 1200 lines are sent as batches of 500, 500 and 200.
     */
    private const val MAX_API_BATCH_SIZE = 500

    // Define what counts as a "broken date" (system clock reset to around 1970)
    private const val MIN_VALID_TIMESTAMP = 1738800000000L

    /**
     * Times at or below the threshold are treated as an unset clock.
     */
    private fun isSystemTimeValid(): Boolean {
        return System.currentTimeMillis() > MIN_VALID_TIMESTAMP
    }

    /**
     * Serializes full upload passes so two passes never send and delete the same pending file at
     * once.
     */
    private val processingMutex = Mutex()

    internal lateinit var logDirectory: File
    internal lateinit var currentLogFileName: String
    private lateinit var sessionPrefix: String

    internal val GSON = Gson()
    // SimpleDateFormat is not thread-safe: every use holds its lock.
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * A single thread runs the queued writes one after another in launch order, so appends and
     * rotations from log() never interleave.
     */
    private val logDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    // Controls whether the continuous loop should be running
    internal val isRunning = AtomicBoolean(false)

    /**
     * Returns null until init has run.
     */
    fun getLogDirectory(): File? = if (::logDirectory.isInitialized) logDirectory else null

    val currentLogFile: File? get() {
        return if (::logDirectory.isInitialized && ::currentLogFileName.isInitialized && currentLogFileName.isNotEmpty()) {
            File(logDirectory, currentLogFileName)
        } else {
            null
        }
    }

    fun setup(backboneScope: CoroutineScope, context: Context) {
        super.setup(backboneScope)
        init(context)
    }

    fun init(context: Context) {
        // Setup directory
        logDirectory = File(context.filesDir, "app_logs")
        if (!logDirectory.exists()) logDirectory.mkdirs()

        // The eight-digit yyyyMMdd prefix is compared against the system date before each write.
        sessionPrefix = if (isSystemTimeValid()) {
            SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        } else {
            Timber.w("System time is invalid (1970 bug). Using fallback prefix.")
            "unknown_time"
        }

        currentLogFileName = "current_app_${sessionPrefix}_log.log"



        // start() ignores repeat calls, so running init again does not launch a second processor.
        start()
        Timber.d("!!! `AppLogger` initialized !!!")
    }

    fun start() {
        // Check the atomic flag and set it to TRUE atomically.
        // If it was already TRUE, getAndSet returns true, and we quit.
        if (isRunning.getAndSet(true)) {
            Timber.d("`AppLogger` is already running. Skipping start.")
            return
        }
        CoroutineScope(logDispatcher).launch {
            checkAndQueueStaleLogFiles()
            startLogQueueProcessor()
        }.invokeOnCompletion { cause ->
            if (cause != null) isRunning.set(false)
        }
        Timber.d("`AppLogger` started new logger job processor.")
    }

    override fun stop() {
        super.stop()

    }

    fun softStop() {
        // Uploads whatever is pending in the system scope without waiting for it.
        stop()

        launchInSystem {
            processAllLogQueue()
        }
    }

    fun blockingStop() {
        stop()
        // Clearing the flag ends the loop after its current delay. runBlocking holds the caller
        // until the queue has been flushed.
        isRunning.set(false)

        runBlocking(Dispatchers.IO) { processAllLogQueue() }
    }

    fun log(logCode: StandardLogCode, message: String, stackTrace: String? = null) {
        log(logCode.value, message, stackTrace)
    }

    /**
     * Only frame lines are kept, at most 15, and not the exception message.
     */
    fun log(logCode: StandardLogCode, message: String, t: Throwable? = null) {
        val stackTrace = t?.stackTrace?.take(15)?.joinToString("\n")
        log(logCode.value, message, stackTrace)
    }

    /**
     * The timestamp is taken at call time. The file write happens later on logDispatcher.
     */
    fun log(logCode: String, message: String, stackTrace: String? = null) {
        val timestamp = synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }
        val logEntry = AppLogEntry(timestamp, message, stackTrace, logCode)
        val jsonLine = buildJsonLine(logEntry)

        CoroutineScope(logDispatcher).launch {
            writeLogEntry(jsonLine)
        }
    }

    /**
     * IMMEDIATE WRITE: Bypasses the background dispatcher for critical logs.
     * Use this for fatal crashes where waiting for the dispatcher risks losing data.
     */

    fun logImmediate(message: String, stackTrace: String?, logCode: String) {
        val timestamp = synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }
        val entry = AppLogEntry(timestamp, message, stackTrace, logCode)
        val jsonLine = buildJsonLine(entry)

        val logFile = File(logDirectory, currentLogFileName)

        // Blocking I/O on the caller's thread
        try {
            FileWriter(logFile, true).buffered().use { writer ->
                writer.append(jsonLine)
                writer.newLine()
            }
        } catch (e: Exception) {
            Timber.e(e, "Immediate log write failed: ${e.localizedMessage}")
        }
    }

    /**
     * JsonWriter escapes newlines in the stack trace, so each entry stays on a single line.
     * readLines and the batch reader both rely on that. A null stack trace is written as JSON
     * null.
     */
    private fun buildJsonLine(entry: AppLogEntry): String {
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)
        jsonWriter.apply {
            beginObject()
            name("logDate").value(entry.loggedAt)
            name("message").value(entry.message)
            name("stackTrace").value(entry.stackTrace)
            name("type").value(entry.logCode)
            endObject()
            close()
        }
        return stringWriter.toString()
    }

    /**
     * The exception message counts as the first of nrOfLines lines, so 15 keeps the message plus
     * 14 frames.
     */
    fun getSanitizedStackTrace(throwable: Throwable?, nrOfLines: Int = 15): String? {
        if (throwable == null) return null

        // 1. Get the "messy" stack trace from Android's helper
        val fullTrace = Log.getStackTraceString(throwable)

        // 2. Sanitize it (Split by newline -> Take nrOfLines -> Join back)
        return fullTrace
            .lineSequence()
            .take(nrOfLines)
            .joinToString("\n")
    }

    /**
     * Zips all log files (current and pending) into a single file.
     * Useful for manual debugging or UI export.
     */

    fun zipLogs(context: Context): File? {
        // Named by session prefix, so a second zip on the same day overwrites the first.
        val zipFile = File(context.cacheDir, "logs_${sessionPrefix}.zip")
        val files = logDirectory.listFiles {
            // Zip both active (.log) and waiting (.pending) files
            it.name.endsWith(".log") || it.name.endsWith(".pending")
        } ?: return null

        if (files.isEmpty()) return null

        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
                val data = ByteArray(2048)
                files.forEach { file ->
                    // Safety check: ensure file wasn't rotated/deleted while we were looping
                    if (!file.exists()) return@forEach

                    val entry = ZipEntry(file.name)
                    entry.method = ZipEntry.DEFLATED
                    out.putNextEntry(entry)

                    // Read & Write only (No deletion logic here)
                    BufferedInputStream(FileInputStream(file)).use { origin ->
                        var count: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (origin.read(data).also { count = it } > 0) {
                            out.write(data, 0, count)
                        }
                    }
                    out.closeEntry()
                }
            }
            return zipFile
        } catch (e: Exception) {
            Timber.e(e, "Failed to create log zip")
            return null
        }
    }

    /**
     * Share the zip log to any app.
     */

    fun shareLogZip(activity: Activity) {
        // Clean up old zips to save space
        activity.cacheDir.listFiles { file ->
            file.name.startsWith("logs_") && file.name.endsWith(".zip")
        }?.forEach {
            it.delete()
        }

        val zipFile = zipLogs(activity) ?: return

        // The authority must match the provider declared for this package. The call throws if the
        // file is outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.provider",
            zipFile
        )

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "App Debug Logs")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        activity.startActivity(Intent.createChooser(intent, "Share Logs..."))
    }

    /**
     * The cap covers every file in the folder, including the active one. If a delete fails, the
     * total does not drop and the loop moves on to the next file.
     */
    private fun enforceFolderSizeLimit() {
        val allFiles = logDirectory.listFiles() ?: return

        // 1. Sort files by Date (Oldest first)
        val sortedFiles = allFiles.sortedBy { it.lastModified() }

        // 2. Calculate total size
        var totalSize = sortedFiles.sumOf { it.length() }

        // 3. Check against limit (10MB)
        val maxFolderSize = 10 * 1024 * 1024L

        if (totalSize > maxFolderSize) {
            Timber.w("Log folder too big ($totalSize bytes). Deleting oldest logs.")

            for (file in sortedFiles) {
                if (totalSize <= maxFolderSize) break

                val fileSize = file.length()
                if (file.delete()) {
                    totalSize -= fileSize
                }
            }
        }
    }

    // --- Public Retrieval API ---

    suspend fun getRecentLogs(count: Int = 100): List<AppLogEntry> = withContext(Dispatchers.IO) {
        val logFile = currentLogFile
        if (logFile == null || !logFile.exists()) return@withContext emptyList()
        // Unparsable lines are dropped after takeLast, so fewer than count entries can come back.
        logFile.readLines().takeLast(count).mapNotNull { parseLogLine(it) }
    }

    /**
     * Reads and parses logs from the file system backwards (newest first).
     */

    suspend fun getRecentLogsBackwards(count: Int = 100): List<AppLogEntry> = withContext(Dispatchers.IO) {
        val logFile = currentLogFile
        if (logFile == null || !logFile.exists()) return@withContext emptyList()
        // Parsing happens before take, so unparsable lines are skipped and don't use up the count.
        logFile.readLines().asReversed().asSequence()
            .mapNotNull { parseLogLine(it) }
            .take(count)
            .toList()
    }

    internal fun parseLogLine(line: String): AppLogEntry? {
        return try {
            GSON.fromJson(line, AppLogEntry::class.java)
        } catch (e: Exception) {
            Timber.e(e, "Failed to parse log line: `$line`")
            null
        }
    }

    internal suspend fun writeLogEntry(jsonLine: String) {
        // The day change is handled first, so the size check below applies to the new day's file.
        checkMidnightRotation()

        val logFile = File(logDirectory, currentLogFileName)

        // Size limit
        val shouldRotateFile = logFile.exists() && logFile.length() >= MAX_FILE_SIZE_BYTES
        Timber.d("Need to rotate log file? `$shouldRotateFile`")

        if (shouldRotateFile) {
            // The new line is written only after this upload attempt returns. The attempt holds the
            // same lock as a full pass, so no pending file is sent twice.
            rotateLogFile(logFile)
            processingMutex.withLock { processCurrentLogQueue() }
        }

        try {
            FileWriter(logFile, true).buffered().use { writer ->
                writer.append(jsonLine)
                writer.newLine()
            }
        } catch (e: Exception) {
            Timber.e(e, "`AppLogger` file write error: ${e.localizedMessage}")
        }
    }

    /**
     * Logic to handle the 00:00 transition safely.
     * Checks system date vs sessionPrefix before every write.
     */
    private fun checkMidnightRotation() {
        // With a bad clock no day change is detected, and writing continues in the same file.
        if (!isSystemTimeValid()) return

        val nowPrefix = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

        // If the day has changed
        if (nowPrefix != sessionPrefix) {
            // Edge Case: If we were running 'unknown_time', the fallback session is kept as is.
            if (sessionPrefix == "unknown_time") {
                return
            }

            // Normal Case: Valid Day Transition
            val currentFile = File(logDirectory, currentLogFileName)
            if (currentFile.exists()) {
                rotateLogFile(currentFile)
            }
            // The prefix is switched only after the rename, so the pending file keeps the previous
            // day's prefix and is picked up by processOldLogQueue.
            sessionPrefix = nowPrefix
            currentLogFileName = "current_app_${sessionPrefix}_log.log"
            Timber.d("Midnight rotation complete. New file: `$currentLogFileName`")
        }
    }

    /**
     * Helper: Performs the physical rename.
     * Includes a fallback copy-paste if rename fails (prevents data loss).
     */
    internal fun rotateLogFile(currentFile: File) {
        val timestamp = System.currentTimeMillis()
        // The millisecond suffix keeps several rotations on the same day from colliding.
        val pendingFile = File(logDirectory, "log_${sessionPrefix}_${timestamp}.pending")

        // Rename (atomic)
        // Tries to rename. If it fails, it tries a copy-fallback as a "Safety Net".
        if (!currentFile.renameTo(pendingFile)) {
            Timber.w("`renameTo` failed, falling back to copy-and-delete.")
            try {
                currentFile.inputStream().use { input ->
                    pendingFile.outputStream().use { output -> input.copyTo(output) }
                }
                currentFile.delete()
            } catch (e: Exception) {
                Timber.e(e, "Emergency rotation fallback failed!")
            }
        }
    }


    /**
     * Cleanup and the size limit run first. Only then are leftover current_app_ files from other
     * days renamed to pending.
     */
    internal fun checkAndQueueStaleLogFiles() {
        performLogCleanup()
        enforceFolderSizeLimit()

        val logFiles = logDirectory.listFiles { file ->
            file.isFile
        } ?: return

        logFiles.forEach { fileToRotate ->
            val name = fileToRotate.name
            if (name.startsWith("current_app_") && name.endsWith("_log.log")) {
                if (name != currentLogFileName) {
                    // If this is not the active file, hard-rotate it
                    Timber.d("Found stale log file: `$name`.")
                    // For example, "current_app_unknown_time_log.log" gives "unknown_time". The
                    // rename result is not checked.
                    val datePart = name.substringAfter("current_app_")
                        .substringBefore("_log.log")
                    val pendingName = "log_${datePart}_${System.currentTimeMillis()}.pending"
                    fileToRotate.renameTo(File(logDirectory, pendingName))
                } else {
                    // If it IS the active file, do nothing. We want to keep appending to it.
                    Timber.d("Resuming write on active file: `$name`.")
                }
            }
        }
    }

    /**
     * The active file is kept. Returns true even if some deletes fail, because File.delete reports
     * failure without throwing.
     */
    fun clearAllLogFiles(): Boolean {
        return try {
            val logFiles = logDirectory.listFiles { file ->
                file.isFile && (file.name.endsWith(".log") || file.name.endsWith(".pending"))
            }
            logFiles?.forEach { file ->
                if (file.name != currentLogFileName) {
                    file.delete()
                    Timber.d("Deleted old log file: ${file.name}")
                }
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "Error clearing log files")
            false
        }
    }

    /**
     * Cleans up old log files (both active .log and pending .pending).
     *
     * The current day's file (currentLogFileName) is NEVER deleted,
     * even if it is devoid of data or large.
     *
     * Rules applied:
     * 1. File is older than 7 days -> Delete (Unless it is the Active File).
     * 2. We have more than 5 files -> Delete oldest (Unless it is the Active File).
     */

    private fun performLogCleanup() {
        // Target both .log and .pending files.
        val logFiles = logDirectory.listFiles { file ->
            file.isFile && (file.name.endsWith(".log") || file.name.endsWith(".pending"))
        } ?: return

        // Use toMutableList() so we can filter out the deleted ones later
        val files = logFiles.toMutableList()

        val now = System.currentTimeMillis()
        // 604,800,000 ms.
        val sevenDaysInMillis = 7 * 24 * 60 * 60 * 1000L

        // RULE 1: Delete files older than 7 days
        val iterator = files.iterator()
        while (iterator.hasNext()) {
            val file = iterator.next()
            val isOld = now - file.lastModified() > sevenDaysInMillis

            // Only delete if old AND it is not the active file
            if (isOld && file.name != currentLogFileName) {
                file.delete()
                iterator.remove() // Remove from list so count is accurate
                Timber.d("Deleted old log file: ${file.name}")
            }
        }

        // RULE 2: If we have more than 5 files, delete the oldest
        val MAX_LOG_COUNT = 5
        // For example, with 8 files the 3 oldest are candidates. The active file is skipped but
        // still counted, so up to 6 files can remain.
        if (files.size > MAX_LOG_COUNT) {
            // Sort oldest first
            if (files.size > 1) {
                files.sortBy { it.lastModified() }
            }

            // Calculate how many to remove
            val numberToRemove = files.size - MAX_LOG_COUNT

            for (i in 0 until numberToRemove) {
                val fileToDelete = files[i]

                if (fileToDelete.name != currentLogFileName) {
                    fileToDelete.delete()
                    Timber.d("Deleted surplus log file: ${fileToDelete.name}")
                }
            }
        }
    }

    /**
     * Each pass waits first, so the first upload happens one delay after start. isRunning is
     * checked only between delays.
     */
    internal fun startLogQueueProcessor(delayMillis: Long = JOB_DELAY_MILLIS) {
        Timber.d("Starting new logger job...")
        val job = launchInSystem {
            while (isRunning.get()) {
                delay(delayMillis)
                processAllLogQueue()
            }
        }
        Timber.d("Started new logger job: $job.")
    }

    internal suspend fun processAllLogQueue() {
        processingMutex.withLock {
            Timber.d("Starting `processAllLogQueue` (Locked)...")

            processOldLogQueue()
            processCurrentLogQueue()

            Timber.d("Starting `processAllLogQueue` (Unlocked).")
        }
    }

    private suspend fun processOldLogQueue() {
        Timber.d("Starting `processOldLogQueue` (Locked)...")

        // For an eight-digit prefix this is the whole prefix. For "unknown_time" it is "unknown_",
        // so every unknown_time pending file is skipped here.
        val currentDayPrefix = sessionPrefix.take(8)

        val logFilesToSend = logDirectory.listFiles { file ->
            file.name.endsWith(".pending") && !file.name.contains(currentDayPrefix)
        }?.sortedBy { it.lastModified() } ?: return

        Timber.d("Found `${logFilesToSend.size}` files to send.")

        for (processedFile in logFilesToSend) {
            val success = sendFileInChunks(processedFile)

            // Files go oldest first, and processing stops at the first failure, so later files
            // wait for the next pass.
            if (success) {
                processedFile.delete()
            } else {
                break
            }
        }
        Timber.d("Finished `processOldLogQueue` (Unlocked).")
    }

    private suspend fun processCurrentLogQueue() {
        Timber.d("Starting `processCurrentLogQueue` (Locked)")

        val requiredFilePrefix = "log_${sessionPrefix}_"

        // Find .pending files (ignoring current active file)
        val logFilesToSend = logDirectory.listFiles { file ->
            file.name.startsWith(requiredFilePrefix) && file.name.endsWith(".pending")
        }?.sortedBy { it.lastModified() } ?: return

        Timber.d("Found `${logFilesToSend.size}` files to send.")

        for (processedFile in logFilesToSend) {
            val success = sendFileInChunks(processedFile)

            if (success) {
                processedFile.delete()
            } else {
                break
            }
        }
        Timber.d("Finished `processCurrentLogQueue` (Unlocked)")
    }

    /**
     * Returns true only if every batch was accepted (or held no readable line). After a failure
     * the whole file is resent from its first line next time, so batches that already went through
     * are sent again. An empty file returns true, so it gets deleted.
     */
    private suspend fun sendFileInChunks(file: File): Boolean {
        try {
            file.bufferedReader().use { reader ->
                val lines = reader.lineSequence().iterator()
                var batchIndex = 1

                while (lines.hasNext()) {
                    // Build a small list for this one batch
                    val batch = ArrayList<String>()
                    while (batch.size < MAX_API_BATCH_SIZE && lines.hasNext()) {
                        batch.add(lines.next())
                    }

                    if (batch.isNotEmpty()) {
                        Timber.d("Sending batch `$batchIndex` (`${batch.size}` entries) from file: `${file.name}`")

                        // Send this batch immediately
                        val success = sendLogsToServer(batch)

                        if (!success) {
                            // If sending fails, stop everything.
                            return false
                        }

                        batchIndex++
                    }
                    // 'batch' is garbage collected here, keeping RAM low
                }
            }
            return true
        } catch (e: Exception) {
            Timber.e(e, "Error processing file: `${file.name}`")
            return false
        }
    }

    fun forceLogUpload() {
        CoroutineScope(logDispatcher).launch {
            processAllLogQueue()
        }
    }

    private suspend fun sendLogsToServer(logLines: List<String>): Boolean {
        if (!ConnectionManager.isConnected()) {
            Timber.d("Cannot send logs... No internet connection.")
            return false
        }

        val logsToSend = convertJsonLinesToAppLogEntries(logLines)
        // A batch whose lines all fail to parse has nothing to send and counts as done, so the
        // file holding it does not block the files after it.
        if (logsToSend.isEmpty()) {
            Timber.d("No logs to send.")
            return true
        }

        Timber.d("Sending `${logsToSend.size}` logs to the server...")
        val headers = ApiUtils.getHeaders()
        val deviceLog = DeviceLogs(machineIdentifier, logsToSend)
        Timber.d("Log request: `$deviceLog`")

        return try {
            val response = ApiUtils.get().sendLogs(deviceLog, headers)

            if (response.isSuccessful) {
                Timber.d("Logs sent successfully! Status: `${response.code()}`")
                true
            } else {
                val errorBody = response.errorBody()
                // string() consumes the error body, so it can be read only once.
                Timber.d("Log upload failed (HTTP Error): `${response.code()}`. Body: `${errorBody?.string()}`")
                false
            }
        } catch (e: IOException) { // Network errors (e.g., no internet)
            Timber.e(e, "Log upload failed (Network Error): ${e.localizedMessage}")
            false
        } catch (e: Exception) { // Other unexpected errors
            Timber.e(e, "Log upload failed (Unexpected Error): ${e.localizedMessage}")
            false
        }
    }

    private fun convertJsonLinesToAppLogEntries(jsonLogLines: List<String>): List<AppLogEntry> {
        return jsonLogLines.mapNotNull { jsonLine ->
            try {
                GSON.fromJson(jsonLine, AppLogEntry::class.java)
            } catch (e: Exception) {
                Timber.e(e, "Error parsing log line: `$jsonLine`. Error: ${e.localizedMessage}")
                null
            }
        }
    }
}

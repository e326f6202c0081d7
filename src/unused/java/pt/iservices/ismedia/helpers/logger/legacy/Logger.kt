/*
 * Writes each logged event to Android's logcat and, for a fixed set of error-like event types,
 * also keeps it as a JSON line in an in-memory buffer. A timer started at construction moves the
 * buffer into a logs.txt file every five minutes and then uploads the file's entries; a successful
 * upload empties the file. The file is emptied whenever it grows past a size limit. close stops
 * the timer, can delete the file, and drops the buffer, while the isSendingLogs flag keeps a
 * second upload from starting while one is pending.
 */
package pt.iservices.ismedia.helpers.logger.legacy

import android.util.Log
import com.google.gson.Gson
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.logger.AppLogEntry
import pt.iservices.ismedia.helpers.logger.DeviceLogs
import pt.iservices.ismedia.helpers.tsnack
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ws.ApiUtils
import pt.iservices.ismedia.ws.model.machineIdentifier
import pt.iservices.ismedia.ws.model.responses.LogResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

@Deprecated(message = "Logger is deprecated! Use `AppLogger` or `AppLoggerBridge` instead.")
class Logger {

    companion object {
        /**
         * Size limit in bytes, 2 × 1024 × 1024. It is checked before and after each flush, and a
         * file longer than this is emptied completely rather than trimmed.
         */
        private const val MAX_FILE_SIZE_FOR_OLD_LOGS = 2097152
    }

    /**
     * Entries not yet written to the file. storeLog creates it on first use and close sets it back
     * to null.
     */
    private var logs: ArrayList<String>? = null

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * Set when an upload is enqueued and cleared in both callbacks, so sendLogs returns early
     * while a request is in flight.
     */
    private var isSendingLogs = false

    class ELog(var event: EventType, var message: String, val stackTrace: Array<StackTraceElement>? = null)

    private val tag = "Logger"

    /**
     * Calling init here means every instance creates the log file and starts its flush timer as
     * soon as it is constructed.
     */
    init {
        this.init()
    }

    fun log(eventType: EventType, message: String) {
        if (message.isEmpty()) return
        onLog(eventType, message)
    }

    /**
     * Null or empty messages are dropped before the trace is formatted; the trace becomes one
     * string with each frame on its own line.
     */
    fun log(eventType: EventType, message: String?, stackTrace: Array<StackTraceElement>?) {
        if (message.isNullOrEmpty()) return
        val stringTrace = stackTraceToString(stackTrace)
        onLog(eventType, message, stringTrace)
    }

    /**
     * Returns an empty string for a null or empty array, so callers never get null.
     */
    private fun stackTraceToString(stackTrace: Array<StackTraceElement>?): String {
        var stringTrace = ""
        try {
            stackTrace?.let {
                for (stack in it) {
                    stringTrace += (stack.toString() + "\n")
                }
            }
        } catch (_: Exception) {}
        return stringTrace
    }

    /**
     * Picks the logcat level from the event type and uses the upper-cased event name as the tag.
     * Every event then goes to storeLog, which decides whether it is buffered.
     */
    private fun onLog(event: EventType, message: String, stringTrace: String? = null) {
        when (event) {
            EventType.CRITICAL_CRASH -> Log.e(event.name.uppercase(), message)
            EventType.NOT_ENOUGH_SPACE -> Log.e(event.name.uppercase(), message)
            EventType.DOWNLOADING -> Log.v(event.name.uppercase(), message)
            EventType.DOWNLOAD_COMPLETE -> Log.v(event.name.uppercase(), message)
            EventType.CONTENT_READY -> Log.i(event.name.uppercase(), message)
            else -> Log.d(event.name.uppercase(), message)
        }

        storeLog(event, message, stringTrace)
    }

    /**
     * Can be called again after close, because setTask only builds a timer when none exists.
     */
    fun init() {
        getFile()
        setTask()
    }

    /**
     * Stopping the task first keeps a scheduled flush from running while the file and buffer are
     * being dropped.
     */
    fun close(deleteFile: Boolean) {
        stopTask()

        if (deleteFile) this.deleteFile()

        logs = null
        isSendingLogs = false
    }


    // Every 5 minutes, flush buffered logs to the file and upload them
    private fun setTask() {
        // This guard stops repeated init calls from scheduling a second timer.
        if (timer == null) {
            timer = Timer(false)

            if (timerTask == null) {
                val task = object : TimerTask() {

                    override fun run() {
                        saveLogsFile()
                        sendLogs()
                    }
                }
                timerTask = task
                // The first run is after 300000 ms (five minutes) and it repeats every five
                // minutes. saveLogsFile runs before sendLogs, so freshly buffered entries are part
                // of the upload.
                timer?.schedule(task, 300000, 300000)
            }
        }
    }

    /**
     * The fields are nulled after cancelling so a later setTask builds a fresh Timer, since a
     * cancelled java.util.Timer cannot be scheduled again.
     */
    private fun stopTask() {
        timerTask?.cancel()
        timer?.cancel()
        timer?.purge()
        timerTask = null
        timer = null
    }

    /**
     * Reads its entries from the file, not the in-memory buffer. It sends only when connected,
     * with no upload pending, with a non-empty file and with machineInfo set.
     */
    fun sendLogs() {
        if (!ConnectionManager.isConnected() || isSendingLogs) return

        val identifier = machineIdentifier
        val fileLogs = loadFileLogs()
        val deviceLogs = if (fileLogs.isNotEmpty()) DeviceLogs(identifier, fileLogs) else null
        if (deviceLogs != null && iSMedia.instance.machineInfo != null) {
            isSendingLogs = true
            ApiUtils.get().sendLogEvents(deviceLogs).enqueue(object : Callback<LogResponse> {
                // On failure the file is left untouched, so the same entries are sent again on the
                // next run. The failure itself is logged as API_INVALID_RESPONSE, which is
                // buffered.
                override fun onFailure(call: Call<LogResponse>, t: Throwable) {
                    log(EventType.API_INVALID_RESPONSE, "Fail to send logs!\n" + t.message, t.stackTrace)
                    isSendingLogs = false
                }

                override fun onResponse(call: Call<LogResponse>, response: Response<LogResponse>) {
                    try {
                        if (response.isSuccessful) {
                            // Only a successful HTTP status clears the file; any other response
                            // keeps the entries for a later attempt.
                            clearFileLogs()
                            iSMedia.instance.mainActivity?.let {
                                it.tsnack(it.getString(R.string.string_success_on_send_logs))
                            }
                        }
                    } catch (e: Exception) {
                        log(EventType.API_INVALID_RESPONSE, "Fail to send logs!\n" + e.message, e.stackTrace)
                    }
                    // Reset outside the try, so an exception while clearing the file or showing
                    // the message does not block later uploads.
                    isSendingLogs = false
                }
            })
        }
    }

    /**
     * Each stored entry is a single JSON line holding a timestamp in year-month-day
     * hours:minutes:seconds form, formatted with the default locale, plus the message, the trace
     * and the event name.
     */
    private fun storeLog(event: EventType, message: String, stackTrace: String? = null) {
        if (!canStore(event)) return
        try {
            val now = Calendar.getInstance().time
            val pattern = "yyyy-MM-dd HH:mm:ss"
            val sdf = SimpleDateFormat(pattern, Locale.getDefault())
            val strDate = sdf.format(now)
            val Dlog = AppLogEntry(strDate, message, stackTrace, event.name)
            val strJson = Gson().toJson(Dlog)
            if (logs == null) logs = arrayListOf()
            logs?.add(strJson)
        } catch (e: Exception) {

        }
    }

    /**
     * Lists the event types that are persisted. DOWNLOADING, DOWNLOAD_COMPLETE and CONTENT_READY
     * are not included, so they only reach logcat.
     */
    private fun canStore(event: EventType): Boolean =
        event == EventType.CRITICAL_CRASH ||
                event == EventType.API_INVALID_RESPONSE ||
                event == EventType.API_FAILURE ||
                event == EventType.COMMAND_ERROR ||
                event == EventType.COMMAND_FAILED ||
                event == EventType.DOWNLOAD_ERROR ||
                event == EventType.NOT_ENOUGH_SPACE ||
                event == EventType.FILE_ERROR ||
                event == EventType.IMAGE_ERROR ||
                event == EventType.WEB_ERROR ||
                event == EventType.WEB_IMAGE_ERROR ||
                event == EventType.CACHE_ERROR ||
                event == EventType.FILE_NOT_AVAILABLE ||
                event == EventType.MEDIA_FRAGMENT_ERROR ||
                event == EventType.ROOT_NOT_AVAILABLE ||
                event == EventType.YOUTUBE_ERROR ||
                event == EventType.YOUTUBE_PLAYER_ERROR ||
                event == EventType.DIALOG_ERROR ||
                event == EventType.ON_STOP_DISPLAYING_ERROR ||
                event == EventType.LISTENER_ERROR ||
                event == EventType.VIDEO_ERROR ||
                event == EventType.MEDIA_PLAYER_ERROR ||
                event == EventType.MEDIA_UPDATE_ERROR ||
                event == EventType.NO_CONNECTION ||
                event == EventType.NO_CONTENT

    /**
     * Parses the file one AppLogEntry per line. Any exception, such as a line that is not valid
     * JSON, empties the whole file and returns an empty list.
     */
    fun loadFileLogs(): List<AppLogEntry> {
        try {
            val file = getFile()
            if (file == null || !file.exists()) return listOf()

            val list = ArrayList<AppLogEntry>()
            val lines = file.readLines()
            if (lines.isNotEmpty()) {
                for (line in lines) {
                    list.add(Gson().fromJson(line, AppLogEntry::class.java))
                }
            }
            return list.toList()
        } catch (e: Exception) {
            clearFileLogs()
            return listOf()
        }
    }

    private fun checkFileSize() {
        try {
            val file = getFile()
            if (file == null || !file.exists()) return
            // For example, a 2097153-byte file is emptied, while one of exactly 2097152 bytes is
            // kept.
            if (file.length() > MAX_FILE_SIZE_FOR_OLD_LOGS) {
                clearFileLogs()
            }
        } catch (_: Exception) {}
    }

    private fun saveLogsFile() {
        try {
            checkFileSize()
            // A copy is taken so the buffer can be cleared before writing; only the copied entries
            // are removed, so events added meanwhile stay. If the file is unavailable, the buffer
            // is left intact for the next run.
            val localLogs: List<String> = ArrayList(logs ?: listOf())
            if (localLogs.isEmpty()) return
            val file = getFile()
            if (file == null || !file.exists()) return

            // Removing by index relies on new entries only being appended after the copied ones.
            logs?.subList(0, localLogs.size)?.clear()

            for (line in localLogs) {
                file.appendText(line + "\n")
            }
            // This second check catches a file that the append just pushed over the limit.
            checkFileSize()
        } catch (_: Exception) {}
    }

    /**
     * Creates an empty file when it is missing and returns null if the directory lookup or file
     * creation throws.
     */
    fun getFile(): File? {
        try {
            val file = File(AppFolders.getLogsDir(), "logs.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            return file
        } catch (e: Exception) {}
        return null
    }

    /**
     * If the file cannot be deleted, falls back to deleting the whole logs directory recursively.
     */
    private fun deleteFile() {
        try {
            val file = getFile()
            if (file == null) return
            if (!file.exists()) {
                Log.e(tag, "Logs file does not exist")
                return
            }
            val filename = file.name
            if (!file.delete()) {
                Log.e(tag, "Cannot delete $filename file")
                if (!AppFolders.getLogsDir().deleteRecursively()) {
                    Log.e(tag, "Cannot delete logs dir/folder")
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Truncates rather than deletes, so the same file is ready for the next flush.
     */
    fun clearFileLogs() {
        try {
            val file = getFile()
            if (file == null || !file.exists()) return
            file.writeText("")
        } catch (_: Exception) {}
    }
}

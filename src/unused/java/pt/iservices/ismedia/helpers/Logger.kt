/*
 * Logger sends each non-empty event to Logcat and keeps a selected set of error types as JSON
 * strings in an in-memory buffer. A background timer runs every five minutes: saveLogsFile appends
 * the buffer to logs.txt, then sendLogs reads every event from that file and uploads them,
 * emptying the file only after a successful response. The buffer and the isSendingLogs flag are
 * shared between the callers of log, the timer thread and the Retrofit callback. Constructing the
 * object runs init, which creates the file and starts the timer; close stops the timer, and init
 * can start it again afterwards.
 */
package pt.iservices.ismedia.helpers

import android.util.Log
import com.google.gson.Gson
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.helpers.enum_.EventTypes
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.logger
import pt.iservices.ismedia.ws.ApiClient
import pt.iservices.ismedia.ws.model.Event
import pt.iservices.ismedia.ws.model.LogEventsInput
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

class Logger {
    companion object {
        /**
         * Compared in bytes with the file length in checkFileSize: 2*1024*1024 = 2,097,152, and a
         * larger file is emptied completely rather than trimmed.
         */
        const val MAX_FILE_SIZE_FOR_OLD_LOGS = 2*1024*1024 // 2MB
    }

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Buffer of JSON-encoded events, created lazily by storeLog and drained by saveLogsFile; close
     * sets it back to null.
     */
    private var logs: ArrayList<String>? = null
    /**
     * Set just before the upload is enqueued and reset in both callbacks, so a timer run during an
     * upload skips sending.
     */
    private var isSendingLogs = false

    init {
        init()
    }

    fun log(eventType: EventTypes, message: String) {
        // Empty messages are dropped before they reach either Logcat or the buffer.
        if (message.isEmpty()) return // NOTE: not to save this type of events ("EMPTY")

        onLog(eventType, message)
    }

    // NOTE: [MANAGED_EXCEPTION]
    fun log(eventType: EventTypes, message: String?, stackTrace: Array<StackTraceElement>?) {
        // A null message counts as empty and is dropped as well.
        if ((message ?: "").isEmpty()) return // NOTE: not to save this type of events ("EMPTY")

        onLog(eventType, message ?: "", stackTraceToString(stackTrace))
    }

    // NOTE: [MANAGED_EXCEPTION]
    private fun stackTraceToString(stackTrace: Array<StackTraceElement>?): String {
        var stackTraceStr = ""

        try {
            // Each frame's toString becomes one newline-terminated line, so three frames give
            // three lines; a null array yields an empty string.
            stackTrace?.forEach { e -> stackTraceStr += "$e\n" }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return stackTraceStr
    }

    private fun onLog(eventType: EventTypes, message: String, stackTrace: String? = null) {
        // Chooses the Logcat level by event type: error for crashes and low space, verbose for
        // download progress, info for content ready, and warning for everything else, tagged with
        // the upper-cased enum name.
        when (eventType) {
            EventTypes.CRITICAL_CRASH -> Log.e(eventType.name.uppercase(), message)
            EventTypes.NOT_ENOUGH_SPACE -> Log.e(eventType.name.uppercase(), message)
            EventTypes.DOWNLOADING -> Log.v(eventType.name.uppercase(), message)
            EventTypes.DOWNLOAD_COMPLETE -> Log.v(eventType.name.uppercase(), message)
            EventTypes.CONTENT_READY -> Log.i(eventType.name.uppercase(), message)
            else -> Log.w(eventType.name.uppercase(), message)
        }

        // Every non-empty event reaches Logcat, but storeLog keeps only the types that canStore
        // accepts.
        storeLog(eventType, message, stackTrace)
    }

    /**
     * Can run again after close, because stopTask nulls the timer and task, so setTask builds
     * fresh ones.
     */
    fun init() {
        // get (or create) logs file
        getFile()
        // set logger task
        setTask()
    }

    /**
     * With deleteFile false, logs.txt keeps the events already written, but buffered events not
     * yet saved are discarded when logs is set to null.
     */
    fun close(deleteFile: Boolean) {
        stopTask()
        if (deleteFile) deleteFile()
        logs = null
        isSendingLogs = false
    }

    private fun setTask() {
        if (timer == null) {
            // Timer(false) creates a non-daemon thread for the periodic task.
            timer = Timer(false)

            if (timerTask == null) {
                timerTask = object : TimerTask() {
                    override fun run() {
                        // NOTE: Saves all the logs generated (and available @logs) to file
                        saveLogsFile()
                        // NOTE: manage files and send them to ismedia API
                        sendLogs()
                    }
                }.also {
                    // 5 × 60 × 1000 = 300,000 ms, used as both the first delay and the period.
                    val delay = 5L*60L*1000L // 5*60*1000 -> 5 minutes (1 minute = 60 seconds)
                    // Each run writes the buffer before sending, so sendLogs reads the newest
                    // events from the file in the same run.
                    timer?.schedule(it, delay, delay)
                }
            }
        }
    }

    private fun stopTask() {
        Log.i("stopTask", "Stopping... $timerTask")

        // NOTE: cancel @task in order to finish all the work still running
        timerTask?.cancel()
        // NOTE: cancel timer and its thread, to allow garbage collector catch it
        timer?.cancel()
        // NOTE: purge all previous canceled tasks
        timer?.purge()

        // NOTE: set task and timer NULL in order to allow task restart from scratch
        // NOTE: avoid IllegalStateException of timer task already scheduled
        timerTask = null
        // Without nulling these fields, setTask would skip rescheduling, and scheduling an already
        // cancelled TimerTask throws IllegalStateException.
        timer = null
    }

    fun sendLogs() {
        // NOTE: if there's an internet connection and it's not already sending logs,
        // NOTE: send old logs (if there any) to ISMedia backend system
        if (iSMedia.instance.isConnected() && !isSendingLogs) {
            val macAddress = DeviceInfo.getMacAddress()
            val oldLogs = loadFileLogs()
            // A null payload means the file held no events, so nothing is sent.
            val logEvents = if (oldLogs.isNotEmpty()) LogEventsInput(macAddress, oldLogs) else null

            if (logEvents == null) {
                Log.i("sendLogs", "Is mac address($macAddress) or old logs(${oldLogs.count()}) NULL/EMPTY?!?")
                return
            } else if (iSMedia.instance.machineInfo == null) {
                // INFORMATION is not among the types canStore accepts, so this message is written
                // to Logcat but never buffered.
                logger?.log(EventTypes.INFORMATION, "Could not call API 'send_log', reason: machineInfo is NULL\nAPI call valid after success response (OK-200) of API 'get_configuration'")
                return
            }

            // Set before enqueueing, so the guard above blocks overlapping uploads.
            isSendingLogs = true

            // NO RISK NPE -> "logEvents" NEVER NULL!
            ApiClient.get()?.sendLogEvents(logEvents)?.enqueue(object: Callback<LogResponse?> {
                override fun onFailure(call: Call<LogResponse?>, t: Throwable) {
                    t.printStackTrace()
                    // API_INVALID_RESPONSE is a stored type, so a failed upload is buffered and
                    // written to the file, and goes out with the next batch.
                    log(EventTypes.API_INVALID_RESPONSE, "Fail to send APP logs\n${t.message}", t.stackTrace)
                    isSendingLogs = false
                }

                override fun onResponse(call: Call<LogResponse?>, serverResponse: Response<LogResponse?>) {
                    try {
                        if (serverResponse.isSuccessful) {
                            // Only a successful HTTP response empties the file; after a non-2xx
                            // response the events remain for the next run.
                            clearFileLogs()
                            iSMedia.instance.currentActivity?.let {
                                Utils.tsnack(it, it.resources.getString(R.string.string_success_on_send_logs))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        log(EventTypes.API_INVALID_RESPONSE, "Fail to send APP logs\n${e.message}", e.stackTrace)
                    }

                    // Reset after either outcome, including an exception caught above.
                    isSendingLogs = false
                }
            })
        }
    }

    private fun storeLog(eventType: EventTypes, message: String, stackTrace: String? = null) {
        // Types outside the canStore list are only printed to Logcat.
        if (!canStore(eventType)) return

        try {
            val calendar = Calendar.getInstance()
            val dayDate = calendar.time
            // The timestamp uses the default locale and has second precision.
            val dayDateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dayDate)
            val eventLog = Event(dayDateStr, message, eventType.name, stackTrace)
            val stringEvent = Gson().toJson(eventLog)

            // Recreates the buffer on the first stored event after construction or close.
            logs = logs ?: ArrayList()
            logs?.add(stringEvent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("storeLog", "Could not write to file!\n${e.message}", e)
        }
    }

    private fun canStore(eventType: EventTypes): Boolean {
        return eventType == EventTypes.CRITICAL_CRASH ||
                eventType == EventTypes.API_INVALID_RESPONSE ||
                eventType == EventTypes.API_FAILURE ||
                eventType == EventTypes.COMMAND_ERROR ||
                eventType == EventTypes.COMMAND_FAILED ||
                eventType == EventTypes.DOWNLOAD_ERROR ||
                eventType == EventTypes.NOT_ENOUGH_SPACE ||
                eventType == EventTypes.FILE_ERROR ||
                eventType == EventTypes.IMAGE_ERROR ||
                eventType == EventTypes.WEB_ERROR ||
                eventType == EventTypes.WEB_IMAGE_ERROR ||
                eventType == EventTypes.CACHE_ERROR ||
                eventType == EventTypes.FILE_NOT_AVAILABLE ||
                eventType == EventTypes.MEDIA_FRAGMENT_ERROR ||
                eventType == EventTypes.ROOT_NOT_AVAILABLE ||
                eventType == EventTypes.YOUTUBE_ERROR ||
                eventType == EventTypes.YOUTUBE_PLAYER_ERROR ||
                eventType == EventTypes.DIALOG_ERROR ||
                eventType == EventTypes.ON_STOP_DISPLAYING_ERROR ||
                eventType == EventTypes.LISTENER_ERROR ||
                eventType == EventTypes.VIDEO_ERROR ||
                eventType == EventTypes.MEDIA_PLAYER_ERROR ||
                eventType == EventTypes.MEDIA_UPDATE_ERROR ||
                eventType == EventTypes.NO_CONNECTION ||
                eventType == EventTypes.NO_CONTENT
    }

    /**
     * Reads logs.txt line by line, expecting one JSON Event per line as written by saveLogsFile,
     * and returns an empty list if the file is missing or has no lines.
     */
    fun loadFileLogs(): List<Event> {
        return try {
            val logFile = getFile()

            if (logFile == null || !logFile.exists()) {
                return emptyList()
            } else {
                val events: ArrayList<Event> = arrayListOf()

                val oldLogs = logFile.readLines()

                if (oldLogs.isNotEmpty()) {
                    oldLogs.forEach {
                        events.add(Gson().fromJson(it, Event::class.java))
                    }
                }

                events.toList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            clearFileLogs()
            emptyList()
        }
    }

    /**
     * Empties the file when it grows past the limit; it never removes only part of it.
     */
    private fun checkFileSize() {
        try {
            val logFile = getFile()

            if (logFile == null || !logFile.exists()) {
                return
            } else if (logFile.length() > MAX_FILE_SIZE_FOR_OLD_LOGS) {
                clearFileLogs()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveLogsFile() {
        try {
            checkFileSize()
            // Copy the buffer so the file is written from a snapshot. The snapshot's entries leave
            // the buffer only once the file is known to exist; otherwise events stay in memory for
            // the next run. Events added after the snapshot stay for the next run.
            val uploadLogs = logs?.let { ArrayList(it) }
                ?: return

            if (uploadLogs.isEmpty()) {
                return
            } else {
                val logFile = getFile()

                if (logFile == null || !logFile.exists()) {
                    return
                } else {
                    // Removes only the first uploadLogs.size entries, which are the snapshot, so
                    // events added after it stay buffered.
                    logs?.subList(0, uploadLogs.size)?.clear()

                    uploadLogs.forEach {
                        // One JSON object per line, the format loadFileLogs parses.
                        logFile.appendText("$it\n")
                    }
                }

                // This second check can empty the file that was just written if the append pushed
                // it past 2 MB.
                checkFileSize()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates logs.txt when it is absent, so callers' exists checks fail mainly when creation
     * failed; any exception returns null.
     */
    fun getFile(): File? {
        try {
            val logFile = File(AppFolders.getLogsDir(), "logs.txt")

            if (!logFile.exists()) {
                logFile.createNewFile()
            }

            return logFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun deleteFile() {
        try {
            val logFile = getFile() ?: return

            if (!logFile.exists()) {
                Log.e("deleteFile", "Logs file does not exist")
            } else {
                val logFileName = logFile.name
                if (!logFile.delete()) {
                    Log.e("deleteFile", "Cannot delete $logFileName file")

                    // If the file cannot be deleted, falls back to deleting the whole logs
                    // directory.
                    if (!AppFolders.getLogsDir().deleteRecursively()) {
                        Log.e("deleteFile", "Cannot delete logs dir/folder")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("deleteFile", "Could not delete old logs file: ${e.message}", e)
        }
    }

    fun clearFileLogs() {
        try {
            val logFile = getFile()

            if (logFile == null || !logFile.exists()) {
                return
            } else {
                // Truncates the file to zero length but keeps it, unlike deleteFile.
                logFile.writeText("")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

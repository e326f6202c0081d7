/*
 * A side panel, hidden at first, that lists the 100 most recent log entries and refreshes them
 * while it is both visible and attached. Showing the panel, or attaching it while shown, calls
 * displayLogs and startLiveTail. displayLogs fetches entries on the app-wide coroutine scope and
 * renders them on the main thread. startLiveTail watches the current log file and calls
 * displayLogs whenever that file changes. Hiding the panel stops the watcher and clears the text,
 * and detaching stops the watcher and cancels the fetch; logFetchJob is shared so that only one
 * fetch from this view runs at a time.
 */
package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.os.FileObserver
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.logger.AppLogEntry
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import timber.log.Timber

class LoggerSidePanelView constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    lateinit var closeLogsView: ImageView
    lateinit var logsView: TextView
    lateinit var scrollView: ScrollView
    private var logObserver: FileObserver? = null
    private var logFetchJob: Job? = null

    init {
        inflate(context, R.layout.view_side_panel_logger, this)
        closeLogsView = findViewById(R.id.closeLogsView)
        logsView = findViewById(R.id.logsView)
        scrollView = findViewById(R.id.scrollView)

        // logFetchJob is still null here, so this only empties the text.
        clearLogs()

        closeLogsView.setOnClickListener {
            visibility = View.GONE
        }

        visibility = View.GONE
    }

    fun displayLogs() {
        // File events still arrive on this path, so a detached or hidden panel does no fetching.
        if (!isAttachedToWindow || visibility != View.VISIBLE) return
        // Calls made while a fetch is running are dropped, not queued, so a burst of file changes
        // leads to one fetch.
        if (logFetchJob?.isActive == true) return
        try {
            logFetchJob = iSMedia.getInstance().appScope.launch {
                val entries = AppLogger.getRecentLogsBackwards(100)
                Timber.d("Fetched ${entries.size} logs from AppLogger")
                // Together with the active-job check, this pause merges file events that arrive
                // within about 200 ms into one refresh.
                delay(200)
                // onEvent runs off the main thread, and view text may only be set on the main
                // thread.
                withContext(Dispatchers.Main) {
                    renderLogsToUI(entries)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    private fun renderLogsToUI(entries: List<AppLogEntry>) {
        try {
            if (entries.isEmpty()) {
                logsView.text = "No logs found."; return
            }
            val sb = StringBuilder()
            entries.forEach { entry ->
                val timeStr = entry.loggedAt.split("T", " ").lastOrNull() ?: entry.loggedAt
                sb.append("• [$timeStr] ${entry.message}\n")
                entry.stackTrace?.takeIf { it.isNotEmpty() }
                    ?.let { sb.append("  ↳ ${it.lines().first()}\n") }
            }
            logsView.text = sb.toString()
            // Posting makes the scroll wait until the new text is laid out, so it lands on the
            // true bottom.
            scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            logsView.text = "No logs found."
        }
    }

    fun clearLogs() {
        try {
            // Cancelling first stops a fetch already in flight from repainting text that was just
            // cleared.
            logFetchJob?.cancel()
            logsView.text = ""
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // onVisibilityChanged can arrive before init has assigned the views.
        if (!::logsView.isInitialized) return
        try {
            if (visibility != View.VISIBLE) {
                stopLiveTail()
                clearLogs()
            } else if (isAttachedToWindow) {
                displayLogs()
                startLiveTail()
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This covers a panel made visible before it was attached, because displayLogs ignores
        // calls while detached.
        if (visibility == View.VISIBLE) {
            displayLogs()
            startLiveTail()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Timber.d("View detaching. Cleaning up Log systems...")
        try {
            stopLiveTail()
            logFetchJob?.cancel()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Uses a FileObserver to watch for changes in the CURRENT log file.
     */
    @Suppress("DEPRECATION")
    fun startLiveTail() {
        try {
            val logFile = AppLogger.currentLogFile ?: return
            if (!logFile.exists()) return
            // Any earlier observer is stopped first, so a repeated start leaves only one watcher
            // running.
            stopLiveTail()
            // The log folder is watched, so each event names the file it concerns (a watch on the
            // file itself reports no name).
            logObserver = object : FileObserver(
                logFile.parent,
                MODIFY or MOVED_TO
            ) {
                override fun onEvent(event: Int, path: String?) {
                    // Changes to other files in the same folder are ignored.
                    if (path == logFile.name) displayLogs()
                }
            }
            logObserver?.startWatching()
            Timber.d("Live Tail started for ${logFile.name}")
        } catch (e: Exception) {
            // The text falls back from the localized message to the plain message, then to a
            // message that names the file.
            val message = e.localizedMessage ?: e.message
                ?: "Failed to start live tail for `${AppLogger.currentLogFile?.name}`"
            Timber.e(e, message)
            AppLoggerBridge.log(EventType.FILE_ERROR, message, e)
            // Clears any observer left from the failed start.
            stopLiveTail()
        }
    }

    fun stopLiveTail() {
        try {
            logObserver?.stopWatching()
            logObserver = null
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }
}

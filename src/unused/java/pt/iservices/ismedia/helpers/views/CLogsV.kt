/*
 * Shows stored log entries in an on-screen text panel and keeps it scrolled to the end.
 * displayLogs appends entries from logger to a shared StringBuilder, and update posts that text to
 * the TextView on the main looper. The open, close, clear and release methods toggle the panel or
 * empty the buffer.
 */
package pt.iservices.ismedia.helpers.views

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.math.max

import pt.iservices.ismedia.logger
import pt.iservices.ismedia.R

class CLogsV(val view: AppCompatActivity) {
    private val logsViewLayout: LinearLayout = view.findViewById(R.id.logsViewLayout)
    private val logsView: TextView = view.findViewById(R.id.logsView)
    var scrollView: ScrollView = view.findViewById(R.id.scrollView)
    var closeLogsView: ImageView? = view.findViewById(R.id.closeLogsView)
    private val stringBuilder: StringBuilder = StringBuilder()

    val context: Context
        get() = view.baseContext

    /**
     * Synchronized on this instance so concurrent calls cannot interleave appends to the buffer.
     */
    @Synchronized
    fun displayLogs() {
        try {
            val logs = logger?.loadFileLogs()?: emptyList()
            if (logs.isNotEmpty()) {
                // Only the last 100 entries are shown
                val newLogs = logs.toMutableList().subList(max(logs.size - 100, 0), logs.size)
                // The buffer is emptied before appending once its capacity passes 1048576
                // characters.
                if (stringBuilder.capacity() > 1048576) stringBuilder.delete(0, stringBuilder.length)
                if(newLogs.isNotEmpty()) {
                    for (l in newLogs) {
                        stringBuilder.append("${l.logDate} ${l.type} ${l.message} ${l.stackTrace}\n")
                    }
                }
                update()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun update() {
        try {
            // The text is set on the main thread; the scroll is posted again so it runs after the
            // new text is laid out.
            Handler(context.mainLooper).post {
                logsView.text = stringBuilder.toString()
                scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearLogs() {
        try {
            stringBuilder.clear()
            update()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun closeLogsView() {
        logsViewLayout.visibility = View.GONE
    }

    fun openLogsView() {
        // Logs are loaded only when the buffer is empty, so reopening keeps the text already
        // shown.
        if (stringBuilder.isEmpty()) displayLogs()
        Handler(context.mainLooper).post { logsViewLayout.visibility = View.VISIBLE }
    }

    fun release() {
        this.closeLogsView = null
        stringBuilder.clear()
    }
}

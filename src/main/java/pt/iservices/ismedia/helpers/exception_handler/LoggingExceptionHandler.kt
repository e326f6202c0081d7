/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it appends the
 * exception's class name and a millisecond timestamp to a file in app storage, shows a toast,
 * waits, then hands the exception to the handler that was installed before it. Installation
 * happens in the constructor, so building a second instance chains the new handler in front of the
 * first. readExceptions returns the recorded lines, one per crash.
 */
package pt.iservices.ismedia.helpers.exception_handler

import android.content.Context
import android.os.Looper
import android.util.Log
import android.widget.Toast

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class LoggingExceptionHandler(private val context: Context) :
    Thread.UncaughtExceptionHandler {

    private var rootHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Saves the existing default before replacing it, so uncaughtException can pass the crash on
     * to it afterwards.
     */
    init {
        rootHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(
        thread: Thread,
        exception: Throwable
    ) {
        try {
            Log.d(TAG, "called for ${exception.javaClass}")
            // The final argument true appends, so each crash adds one line instead of overwriting
            // earlier ones.
            FileUtils.writeStringToFile(
                File(context.filesDir, ERROR_FILE),
                "${exception.javaClass.simpleName} ${System.currentTimeMillis()}\n", true
            )
        } catch (e: java.lang.Exception) {
            Log.e(
                TAG,
                "Exception Logger failed!",
                e
            )
        }
        // Toast needs a Looper on the calling thread, so a new thread prepares its own and loops
        // to show the message.
        object : Thread() {
            override fun run() {
                Looper.prepare()
                Toast.makeText(
                    context,
                    "${exception.message} Application will close!",
                    Toast.LENGTH_LONG
                )
                    .show()
                Looper.loop()
            }
        }.start()
        // Waits four seconds so the toast can appear before the previous handler receives the
        // exception.
        try {
            Thread.sleep(4000)
        } catch (e: InterruptedException) {
        }
        rootHandler?.uncaughtException(thread, exception)
    }

    /**
     * A missing or unreadable file gives an empty list instead of an error.
     */
    fun readExceptions(context: Context): List<String> {
        var exceptions = mutableListOf<String>()
		val file = File(context.filesDir, ERROR_FILE)
        if (file.exists()) {
            try {
                exceptions = FileUtils.readLines(file)
            } catch (e: IOException) {
                Log.e(
                    TAG,
                    "readExceptions failed!",
                    e
                )
            }
        }
        return exceptions
    }

    companion object {
        private const val TAG = "LoggingExceptionHandler"
        private const val ERROR_FILE = "iSExceptionHandler.error"
    }
}

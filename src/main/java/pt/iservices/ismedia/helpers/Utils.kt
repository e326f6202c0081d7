/*
 * Gathers device helpers in one singleton object: colored text, MAC address checks, screen size,
 * wallpaper setting, screenshots, shell commands, package control through su, and kernel version
 * parsing. Screen width and height feed the generated wallpaper. Screencap first tries a root
 * shell and then falls back to an in-app capture, whose bitmap saveBitmapToFile writes and then
 * recycles. The package operations check the application's rooted flag before opening a su shell.
 * Failures are logged through Timber and mostly turned into false, empty or -1 results rather than
 * thrown.
 */
package pt.iservices.ismedia.helpers

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.PixelCopy
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.core.content.res.ResourcesCompat

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Scanner
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia

import timber.log.Timber

object Utils {

    /**
     * 1024 * 1024 = 1048576; declared var, so any caller can reassign it for all later readers.
     */
    var MEGABYTES_FACTOR: Long = 1024 * 1024L
    /**
     * Threshold that isDownloadAllowed compares the storage left after a download against.
     */
    const val MINIMUM_REQUIRE_DEVICE_SIZE = 500

    /**
     * Matches exactly six hex pairs, case-insensitive, each of the first five followed by ':' or
     * '-'; each separator is matched on its own, so mixed forms such as AA:bb-CC:dd:EE:ff also
     * pass.
     */
    private val MAC_PATTERN = Regex("^(?i)([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$")

    /**
     * Construye un SpannableStringBuilder con pedazos de texto coloreados.
     *
     * @param context Contexto (no utilizado).
     * @param parts Lista de pares (texto, color) a concatenar al spannable.
     * @return SpannableStringBuilder con todos los pedazos coloreados.
     */
    fun buildDynamicSpannable(context: Context, parts: List<Pair<String, Int>>): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        // An empty list returns the empty builder without entering the loop.
        if (parts.isEmpty()) return builder

        try {
            // If a part throws, the catch keeps the parts already appended, so the caller gets a
            // partial result rather than an exception.
            parts.forEach { (text, color) ->
                val spannable = SpannableString(text)
                val span = ForegroundColorSpan(color)
                // The span covers the whole piece and is exclusive at both ends, so text appended
                // after it does not take on its color.
                spannable.setSpan(span, 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append(spannable)
            }
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }

        return builder
    }

    fun isValidMacAddress(mac: String?): Boolean {
        // Null, empty and whitespace-only input are rejected before the regex runs.
        if (mac.isNullOrBlank()) return false

        return MAC_PATTERN.matches(mac)
    }


    /**
     * Check for HDMI status
     */
    private fun isHdmiSwitchSet(): Boolean {
        return try {
            var f = File("/sys/devices/virtual/switch/hdmi/state")
            // Falls back to the second switch path only when the first file does not exist.
            if (!f.exists()) f = File("/sys/class/switch/hdmi/state")

            val scanner = Scanner(f)
            val state = scanner.nextInt()
            scanner.close()
            // Reads only the first integer in the file; any value above zero counts as set, and a
            // missing file or non-numeric content ends in the catch and yields false.
            state > 0
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            false
        }
    }

    fun getScreenHeight(): Int {
        // Both screen size getters return -1 when there is no context or the service is not a
        // WindowManager, so callers must handle a negative size.
        val applicationContext = iSMedia.getInstance().applicationContext ?: return -1

        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE)
        if (windowManager !is WindowManager) return -1

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        return displayMetrics.heightPixels
    }

    fun getScreenWidth(): Int {
        val applicationContext = iSMedia.getInstance().applicationContext ?: return -1

        val windowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE)
        if (windowManager !is WindowManager) return -1

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        return displayMetrics.widthPixels
    }

    fun setWallpaper(): Boolean {
        try {
            val context: Context = iSMedia.getInstance().applicationContext
            var bitmap: Bitmap? = null

            val wallpaperFolder: File? = AppFolders.getWallpaper()
            if (wallpaperFolder != null) {
                // decodeFile returns null for an unreadable or non-image file, which skips the
                // bitmap != null branch and makes the method return false.
                bitmap = BitmapFactory.decodeFile(wallpaperFolder.path)
            } else {
                // With no wallpaper file, builds a screen-sized black image with the logo centered
                // on it.
                bitmap = Bitmap.createBitmap(getScreenWidth(), getScreenHeight(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val background: Int = ResourcesCompat.getColor(context.getResources(), android.R.color.black,
                                                               context.getTheme())
                canvas.drawColor(background)

                val logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.iservices_white_logo)
                val logoWidth = logo.getWidth()
                val logoHeight = logo.getHeight()

                val finalBitmap: Bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(),
                        bitmap.getConfig()!!)
                val finalCanvas = Canvas(finalBitmap)
                finalCanvas.drawBitmap(bitmap, Matrix(), null)
                // Logo position is |width - logoWidth| / 2 across and height/2 - logoHeight/2
                // down; for a 1920x1080 screen and a 400x200 logo that is (760, 440).
                finalCanvas.drawBitmap(logo, abs(
                    getScreenWidth()
                        .toFloat() - logoWidth) / 2, getScreenHeight() / 2f - logoHeight / 2f, null)

                bitmap = finalBitmap
            }


            if (bitmap != null) {
                val wallpaperManager = WallpaperManager.getInstance(context)

                // The supported and allowed flags exist only from API 24 and are only logged;
                // setBitmap is called whatever they report.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val isWallpaperSupported = wallpaperManager.isWallpaperSupported
                    val isSetWallpaperAllowed = wallpaperManager.isSetWallpaperAllowed
                    Timber.d("Wallpaper Supported: `%s`\nSet Wallpaper Allowed: `%s`", isWallpaperSupported,
                             isSetWallpaperAllowed)
                }

                wallpaperManager.setBitmap(bitmap)

                return true
            }

        } catch (e: Exception) {
            // Falls back from the localized message to the plain message, then to a fixed text, so
            // the logged event always carries a message.
            val errorMessage = e.localizedMessage ?: e.message ?: "Fail to set the wallpaper!"

            Timber.e(e)
            AppLoggerBridge.log(EventType.COMMAND_ERROR, errorMessage, e)
        }

        return false
    }

    /**
     * Runs on the IO dispatcher; an empty path returns false before any file or process work.
     */
    suspend fun screencap(filePath: String): Boolean = withContext(Dispatchers.IO) {
        if (filePath.isEmpty()) {
            return@withContext false
        }

        val outputFile = File(filePath)

        // Garantir que o diretório existe ANTES de tentar qualquer método de captura
        if (outputFile.parentFile?.exists() == false) {
            // Parent directories are created first because both the root screencap and the JPEG
            // write fail if the folder is missing.
            outputFile.parentFile?.mkdirs()
        }

        val hasRoot = iSMedia.getInstance().isRooted()
        var process: Process? = null

        // MÉTODO 1: Screencap via Root
        if (hasRoot) {
            try {
                // The path is inserted into the su command unquoted.
                process = Runtime.getRuntime().exec("su -c screencap -p $filePath")
                val exitCode = process.waitFor()
                // A non-zero exit or an exception does not return here; control falls through to
                // the in-app capture below.
                if (exitCode == 0) {
                    return@withContext true
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            } finally {
                process?.destroy()
            }
        }

        // MÉTODO 2: Fallback para PixelCopy ou DrawingCache
        try {
            // Without a main activity window the fallback cannot run, so the method returns false.
            val window = iSMedia.getInstance().mainActivity?.window ?: return@withContext false
            val view = window.decorView.rootView ?: return@withContext false

            // PixelCopy needs API 26; older devices use the view drawing cache instead.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                takeScreenshotWithPixelCopy(window, view)
            } else {
                takeScreenshotWithDrawingCache(view)
            }

            // A PixelCopy failure throws and is caught below as false; a null drawing-cache bitmap
            // makes saveBitmapToFile return false.
            return@withContext saveBitmapToFile(bitmap, outputFile)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            return@withContext false
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun takeScreenshotWithPixelCopy(window: Window, view: View): Bitmap =
            suspendCancellableCoroutine { continuation ->
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // A dedicated thread receives the PixelCopy callback, and the callback quits it
                // once the copy finishes.
                val handlerThread = HandlerThread("PixelCopyThread")
                handlerThread.start()
                val handler = Handler(handlerThread.looper)

                // A request that throws never calls back, so the thread is quit here too.
                try {
                    PixelCopy.request(window, bitmap, object : PixelCopy.OnPixelCopyFinishedListener {
                        override fun onPixelCopyFinished(copyResult: Int) {
                            handlerThread.quitSafely()
                            // Success resumes with the view-sized bitmap; any other result code
                            // resumes with an exception carrying that code.
                            if (copyResult == PixelCopy.SUCCESS) {
                                continuation.resume(bitmap)
                            } else {
                                continuation.resumeWithException(
                                        RuntimeException("PixelCopy failed with result: $copyResult"))
                            }
                        }
                    }, handler)
                } catch (e: Exception) {
                    handlerThread.quitSafely()
                    throw e
                }
            }

    private fun takeScreenshotWithDrawingCache(rootView: View): Bitmap? {
        return try {
            rootView.isDrawingCacheEnabled = true
            rootView.buildDrawingCache()
            val bitmapSnapshot = rootView.drawingCache ?: return null

            // Copies the cached bitmap so the returned image is separate from the cache that is
            // switched off on the next line.
            val bitmap = Bitmap.createBitmap(bitmapSnapshot)
            rootView.isDrawingCacheEnabled = false
            bitmap
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            null
        }
    }

    /**
     * Takes ownership of the bitmap: it is recycled in every case except null, so callers must not
     * use it afterwards.
     */
    fun saveBitmapToFile(bitmap: Bitmap?, outputFile: File): Boolean {
        if (bitmap == null) return false

        return try {
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
            true
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            false
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Executes a command string using Runtime.exec.
     */
    fun exeCMD(cmd: String) {
        try {
            if (cmd.isEmpty()) return

            Timber.d("Executing command: `%s`", cmd)

            // Runtime.exec(String) splits the string on whitespace and starts the program
            // directly, so shell syntax such as pipes or redirection is not interpreted.
            val process = Runtime.getRuntime().exec(cmd)
            // From API 26 the wait is capped at 2 seconds and result is whether the process
            // exited; below that it waits without limit and result is the exit code.
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process.waitFor(2, TimeUnit.SECONDS)
            } else {
                process.waitFor()
            }

            Timber.d("Command result: `%s`", result)

            // Release resources
            process.destroy()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    fun execCmdWithResult(cmd: String?): String {
        return try {
            if (cmd.isNullOrEmpty()) return ""

            val buffer = StringBuilder()

            Timber.d("Executing command with result: `%s`", cmd)

            // Only standard output is read, until end of stream; stderr is never consumed.
            val process = Runtime.getRuntime().exec(cmd)
            val reader = BufferedReader(InputStreamReader(process.inputStream))

            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Each line gets a trailing newline, so two output lines "a" and "b" give
                // "a\nb\n".
                buffer.append(line + "\n")
            }
            reader.close()
            process.destroy()

            Timber.d("Command result: `%s`", buffer)

            buffer.toString()
        } catch (e: IOException) {
            Timber.e(e, e.localizedMessage)
            ""
        }
    }

    fun forceStopPackages(packages: Array<String>) {
        val hasRootAccess = iSMedia.getInstance().isRooted()
        if (!hasRootAccess) {
            Timber.d("Cannot execute `force-stop` command, app does not have `su` permissions")
            AppLoggerBridge.log(
                EventType.ROOT_NOT_AVAILABLE, "Cannot execute `force-stop` command, app does not have `su` permissions")
            return
        }

        try {
            // One su shell receives every command through its stdin; an empty array starts the
            // shell and closes it with nothing written.
            val suProcess = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(suProcess.outputStream)

            for (index in packages.indices) {
                os.writeBytes("am force-stop ${shellQuote(packages[index])}\n")
            }

            // Closing stdin ends the shell's input; the method returns without waiting for the
            // commands or reading their results.
            os.flush()
            os.close()
        } catch (e: Exception) {
            val errorMessage = e.localizedMessage ?: e.message
                               ?: ("Fail to `force-stop` process `${packages.joinToString("; ")}`!")

            Timber.e(e)

            AppLoggerBridge.log(EventType.COMMAND_FAILED, errorMessage, e)
        }
    }

    fun uninstallPackages(packages: Array<String>) {
        val hasRootAccess = iSMedia.getInstance().isRooted()
        if (!hasRootAccess) {
            Timber.d("Cannot execute `uninstall` command, app does not have `su` permissions")
            AppLoggerBridge.log(
                EventType.ROOT_NOT_AVAILABLE,
                "Cannot execute `uninstall` command, app does not have `su` permissions"
            )
            return
        }

        try {
            // Same pattern as forceStopPackages: one su shell, one quoted pm uninstall line per
            // package.
            val suProcess = Runtime.getRuntime().exec("su")

            val os = DataOutputStream(suProcess.outputStream)
            for (index in packages.indices) {
                os.writeBytes("pm uninstall ${shellQuote(packages[index])}\n")
            }

            os.flush()
            os.close()
        } catch (e: Exception) {
            val errorMessage = e.localizedMessage ?: e.message
                               ?: ("Fail to `uninstall` process `${packages.joinToString("; ")}`!")

            Timber.e(e)

            AppLoggerBridge.log(EventType.COMMAND_FAILED, errorMessage, e)
        }
    }


    /**
     * Wraps the value in single quotes and turns each ' into '\'' so the shell reads it as one
     * literal word; it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * True only when storage left after the download is strictly above the threshold: 2000
     * available minus 1600 leaves 400, which gives false.
     */
    fun isDownloadAllowed(downloadLength: Long): Boolean = DeviceInfo.getDeviceAvailableStorage() - downloadLength > Utils.MINIMUM_REQUIRE_DEVICE_SIZE

    fun getKernelVersion(): String {
        var kernelVersion = ""
        try {
            val fileReader = FileReader("/proc/version")
            val bufferedReader = BufferedReader(fileReader, 256)
            // Only the first line is used; an empty /proc/version gives null here, which throws
            // into the catch and leaves the result empty.
            val firstLine: String = bufferedReader.readLine()
            bufferedReader.close()

            // Regex para capturar a parte da versão do kernel
            //Exemplo de entrada: "Linux version 3.10.0-957.el7.x86_64 (...) (gcc version 8.3.1 20190223 (Red Hat 8.3.1-14) (GCC) ) #1 SMP Thu May 11 09:10:50 EDT 2023\n
            val regex = Regex("version\\s+(.*?)\\s+\\(")

            // The lazy group stops at the first whitespace followed by '(', so "Linux version
            // 3.10.0-957.el7.x86_64 (" yields "3.10.0-957.el7.x86_64"; with no match the empty
            // string is returned.
            val matchResult: MatchResult? = regex.find(firstLine)
            matchResult?.let {
                // Mostra o conteúdo capturado no grupo 1
                kernelVersion = it.groupValues[1]
            }

        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }

        return kernelVersion
    }

}

package pt.iservices.ismedia

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Runs the player here the way a device runs it (not a test; `mvn test` does not run it, its name
 * does not end in Test). Started by stubs/start.sh, which also starts mosquitto and the stand-in
 * management server:
 *   mvn -B -o test -Dtest=PlayerLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dlaunch.seconds=120 -Dlaunch.keys=20:DPAD_LEFT,21:DPAD_CENTER
 * It does the host's part only: creates the app through Robolectric with the real manifest (the
 * iSMedia Application starts), grants the permissions a user grants, starts MainActivity (and a new
 * one when the app restarts itself through its launch intent), keeps the main looper running in real
 * time, delivers the remote-control keys at the given seconds, gives
 * Robolectric's MediaPlayer (the device's decoder) the duration of each video file, saves a PNG of
 * the screen every launch.shotEvery seconds under launch.out (default target/launch), and prints the
 * app's log file lines as they are written.
 * -Dlaunch.keep=true keeps the app's storage (files, preferences, downloaded content, caches) from one
 * launch to the next in launch.data (default target/launch-data), as a device keeps it.
 * Other settings: -Dlaunch.qualifiers=w1280dp-h720dp-land-mdpi (screen), -Dlaunch.logcat=true
 * (also print android.util.Log output, with a Timber debug tree when the app plants none), -Dlaunch.videoSeconds=10 (length of a video whose
 * header gives none).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerLauncher {

    private val seconds = System.getProperty("launch.seconds", "60").toLong()
    private val shotEvery = System.getProperty("launch.shotEvery", "5").toLong()
    private val out = File(System.getProperty("launch.out", "target/launch"))
    private val videoSeconds = System.getProperty("launch.videoSeconds", "10").toInt()
    private val keys: List<Pair<Double, Int>> = System.getProperty("launch.keys", "")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { spec ->
            val (at, name) = spec.split(':', limit = 2)
            val code = name.trim().toIntOrNull() ?: KeyEvent.keyCodeFromString(
                if (name.trim().startsWith("KEYCODE_")) name.trim() else "KEYCODE_" + name.trim().uppercase()
            )
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key `$name` in launch.keys" }
            at.trim().toDouble() to code
        }.sortedBy { it.first }

    private val logOffsets = HashMap<String, Long>()
    private val logKeys = HashMap<String, String>()
    private val retrieverKnown = HashSet<String>()

    @Test
    fun run() {
        if (System.getProperty("launch.logcat", "false").toBoolean()) {
            ShadowLog.stream = System.out
            if (timber.log.Timber.treeCount() == 0) timber.log.Timber.plant(timber.log.Timber.DebugTree())
        }
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers", "w1280dp-h720dp-land-mdpi"))
        out.mkdirs()
        out.listFiles { f -> f.name.endsWith(".png") }?.forEach { it.delete() }

        val app: Application = RuntimeEnvironment.getApplication()
        say("Application `${app.javaClass.name}` started")
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*requested)
        // a device always has an Android ID (Robolectric's settings start without one)
        if (android.provider.Settings.Secure.getString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID,
                System.getProperty("launch.androidId", "5a3d1e0f7c9b2468"))
        }
        say("Granted: ${requested.joinToString { it.substringAfterLast('.') }}")
        ShadowMediaPlayer.setMediaInfoProvider { source -> mediaInfoFor(app, source) }

        if (keep) restoreStorage(app)

        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        say("MainActivity started; running for $seconds s" + if (keys.isEmpty()) "" else ", keys ${System.getProperty("launch.keys")}")

        val started = System.nanoTime()
        var simulatedMs = 0L
        var nextShot = 0L
        var nextScan = 0L
        var keyIndex = 0
        var shot = 0
        while (true) {
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            // the main looper's clock follows real time: run what is due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs - simulatedMs))
            simulatedMs = elapsedMs

            // the system's part of a restart: an activity of the app's own package that the app started (its
            // launch intent) replaces the current MainActivity, which is paused first and stopped and destroyed last
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }?.let { intent ->
                say("the app started ${intent.component?.shortClassName}: a new MainActivity replaces the current one")
                controller.pause()
                val next = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
                controller.stop().destroy()
                controller = next
                activity = next.get()
            }
            if (elapsedMs >= nextScan) {
                registerVideoMetadata(app)
                printAppLogs(app)
                nextScan = elapsedMs + 500
            }
            while (keyIndex < keys.size && keys[keyIndex].first * 1000 <= elapsedMs) {
                pressKey(activity, keys[keyIndex].second)
                keyIndex++
            }
            if (elapsedMs >= nextShot) {
                screenshot(activity, File(out, String.format("shot-%03d-%04ds.png", ++shot, elapsedMs / 1000)))
                nextShot += shotEvery * 1000
            }
            if (elapsedMs >= seconds * 1000) break
            Thread.sleep(20)
        }
        screenshot(activity, File(out, String.format("shot-%03d-%04ds-last.png", ++shot, seconds)))
        printAppLogs(app)
        say("$seconds s done; PNGs in ${out.absolutePath}; closing MainActivity")
        try {
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        } catch (e: Throwable) {
            say("closing: $e")
        }
        printAppLogs(app)
        if (keep) saveStorage(app)
    }

    // ---- the device's storage: kept between launches with -Dlaunch.keep=true

    private val keep = System.getProperty("launch.keep", "false").toBoolean()
    private val keepDir = File(System.getProperty("launch.data", File(out.absoluteFile.parentFile, "launch-data").path))

    private fun storageDirs(app: Application): Map<String, File?> =
        mapOf("data" to app.dataDir, "external" to app.getExternalFilesDir(null))

    private fun restoreStorage(app: Application) {
        if (!keepDir.isDirectory) {
            say("no stored app data in $keepDir: first launch")
            return
        }
        storageDirs(app).forEach { (name, dir) -> File(keepDir, name).takeIf { it.isDirectory && dir != null }?.copyRecursively(dir!!, overwrite = true) }
        say("app data of the previous launch restored from $keepDir")
    }

    private fun saveStorage(app: Application) {
        keepDir.deleteRecursively()
        storageDirs(app).forEach { (name, dir) -> dir?.takeIf { it.isDirectory }?.copyRecursively(File(keepDir, name), overwrite = true) }
        say("app data saved to $keepDir for the next launch")
    }

    private fun say(s: String) = println("${SimpleDateFormat("HH:mm:ss").format(Date())} [launcher] $s")

    /**
     * A key press as the remote control gives it: into the input queue (ViewRootImpl) of the window
     * on top, a shown dialog's or else the activity's, so it leaves touch mode and moves focus as on a device.
     */
    private fun pressKey(activity: Activity, code: Int) {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val root: View = dialog?.window?.decorView ?: activity.window.decorView
        val viewRoot = root.parent
        if (!root.hasWindowFocus()) {
            // the window on top has the input focus, as the window manager gives it on a device
            viewRoot?.javaClass?.methods?.firstOrNull { it.name == "windowFocusChanged" && it.parameterCount == 1 }?.invoke(viewRoot, true)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dispatch = viewRoot?.javaClass?.methods?.firstOrNull { it.name == "dispatchInputEvent" && it.parameterCount == 1 }
        say("key ${KeyEvent.keyCodeToString(code)} -> " + (dialog?.let { "dialog ${it.javaClass.simpleName}" } ?: "activity") +
            ", focus on ${root.findFocus()?.let { it.javaClass.simpleName + "#" + idName(it) } ?: "nothing"}")
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0)
            if (dispatch != null) dispatch.invoke(viewRoot, event)
            else if (dialog != null) dialog.dispatchKeyEvent(event) else activity.dispatchKeyEvent(event)
            shadowOf(Looper.getMainLooper()).idle()
        }
        say("  focus now on ${root.findFocus()?.let { it.javaClass.simpleName + "#" + idName(it) } ?: "nothing"}")
    }

    private fun idName(v: View): String =
        if (v.id == View.NO_ID) "-" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.id.toString())

    /** The activity's window with the shown dialogs drawn over it (centred, as their windows are). */
    private fun screenshot(activity: Activity, file: File) {
        try {
            val root = activity.window.decorView
            if (root.width <= 0 || root.height <= 0) return
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                val view: View = dialog.window?.decorView ?: return@forEach
                if (view.width <= 0 || view.height <= 0) return@forEach
                canvas.drawColor(Color.argb(110, 0, 0, 0))
                canvas.save()
                canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            say("screenshot ${file.path}")
        } catch (e: Throwable) {
            say("screenshot failed: $e")
        }
    }

    /** Prints the lines added to the app's log files (app_logs/current_app_<date>_log.log) since the last look. */
    private fun printAppLogs(app: Application) {
        val roots = listOfNotNull(app.filesDir, app.getExternalFilesDir(null))
        roots.flatMap { root -> root.walkTopDown().filter { it.isFile && it.name.startsWith("current_app_") && it.name.endsWith("_log.log") }.toList() }
            .forEach { f ->
                // a rotated log file (renamed to .pending) is followed by a new file of the same name
                val key = "${f.path}|" + runCatching { java.nio.file.Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes::class.java).fileKey() }.getOrNull()
                if (logKeys[f.path] != key) { logKeys[f.path] = key; logOffsets[f.path] = 0L }
                val from = logOffsets[f.path] ?: 0L
                val length = f.length()
                if (length < from) logOffsets[f.path] = 0L
                if (length <= (logOffsets[f.path] ?: 0L)) return@forEach
                RandomAccessFile(f, "r").use { raf ->
                    raf.seek(logOffsets[f.path] ?: 0L)
                    val bytes = ByteArray((length - raf.filePointer).toInt())
                    raf.readFully(bytes)
                    val text = String(bytes, Charsets.UTF_8)
                    val complete = text.substringBeforeLast('\n', "")
                    if (complete.isEmpty()) return@forEach
                    logOffsets[f.path] = raf.filePointer - (bytes.size - complete.toByteArray().size)
                    complete.lineSequence().filter { it.isNotBlank() }.forEach { println("[app-log] " + formatLogLine(it)) }
                }
            }
    }

    private fun formatLogLine(line: String): String = try {
        val o = JsonParser.parseString(line).asJsonObject
        fun s(vararg k: String) = k.firstNotNullOfOrNull { key -> o.get(key)?.takeUnless { it.isJsonNull }?.asString } ?: ""
        "${s("logDate", "loggedAt", "date")} [${s("type", "logCode", "code", "log_type")}] ${s("message").replace('\n', ' ')}"
    } catch (e: Exception) {
        line
    }

    // ---- the device's decoder: Robolectric's MediaPlayer and MediaMetadataRetriever learn each video's length

    private val videoExtensions = setOf("mp4", "m4v", "mov", "3gp", "mkv", "webm", "avi", "ts")

    /** Any data source the app gives MediaPlayer (path, file:// or its FileProvider content:// URI) -> the file's duration. */
    private fun mediaInfoFor(app: Application, source: DataSource): ShadowMediaPlayer.MediaInfo {
        val text = DataSource::class.java.declaredFields.firstOrNull { it.type == String::class.java }
            ?.apply { isAccessible = true }?.get(source) as? String ?: ""
        val file = fileFor(app, text)
        val ms = file?.let { videoDurationMs(it) } ?: (videoSeconds * 1000)
        say("MediaPlayer data source `$text`: ${ms} ms")
        return ShadowMediaPlayer.MediaInfo(ms, 0)
    }

    private fun fileFor(app: Application, source: String): File? {
        val uri = Uri.parse(source)
        val direct = when (uri.scheme) {
            null, "file" -> File(uri.path ?: source)
            else -> null
        }
        if (direct?.isFile == true) return direct
        val name = uri.lastPathSegment ?: return null
        return listOfNotNull(app.getExternalFilesDir(null), app.filesDir)
            .firstNotNullOfOrNull { root -> root.walkTopDown().firstOrNull { it.isFile && it.name == name } }
    }

    private fun registerVideoMetadata(app: Application) {
        val root = app.getExternalFilesDir(null) ?: return
        root.walkTopDown().filter { it.isFile && it.extension.lowercase() in videoExtensions && it.path !in retrieverKnown }
            .forEach { f ->
                retrieverKnown.add(f.path)
                val ms = (videoDurationMs(f) ?: (videoSeconds * 1000)).toString()
                val uris = listOf(Uri.fromFile(f), Uri.parse(f.absolutePath)) +
                    runCatching { FileProvider.getUriForFile(app, app.packageName + ".provider", f) }.getOrNull().let { listOfNotNull(it) }
                val sources = listOf(DataSource.toDataSource(f.absolutePath)) + uris.map { DataSource.toDataSource(app, it) }
                sources.forEach { ShadowMediaMetadataRetriever.addMetadata(it, MediaMetadataRetriever.METADATA_KEY_DURATION, ms) }
                say("video ${f.name}: $ms ms")
            }
    }

    /** Length of an MP4/MOV file from its movie header box (mvhd), null when there is none. */
    private fun videoDurationMs(f: File): Int? = try {
        val bytes = f.readBytes()
        var i = 0
        var result: Int? = null
        while (i + 8 < bytes.size) {
            if (bytes[i + 4] == 'm'.code.toByte() && bytes[i + 5] == 'v'.code.toByte() &&
                bytes[i + 6] == 'h'.code.toByte() && bytes[i + 7] == 'd'.code.toByte()
            ) {
                val p = i + 8
                val version = bytes[p].toInt()
                fun u(at: Int, n: Int): Long = (0 until n).fold(0L) { acc, k -> (acc shl 8) or (bytes[at + k].toLong() and 0xff) }
                val (scale, duration) = if (version == 1) u(p + 20, 4) to u(p + 24, 8) else u(p + 12, 4) to u(p + 16, 4)
                if (scale > 0) result = (duration * 1000 / scale).toInt()
                break
            }
            i++
        }
        result
    } catch (e: Exception) {
        null
    }
}

/*
 * Checks that commands are carried out and acknowledged to a local server, whether they arrive
 * through CommandManager.addCommands, a real mosquitto broker over MQTT, or a finished wallpaper
 * download. Each test registers server replies, queues one or more commands, then polls the
 * recorded acknowledgement requests with waitFor, which keeps running the Robolectric main looper
 * so work posted to the main thread can finish. The tests share the app singleton, whose
 * machineInfo and rooted flag setUp resets, and nextId, which numbers the commands.
 */
package pt.iservices.ismedia.helpers.command

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.R
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.MediaProcessor
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.controllers.WallpaperDownloadCallback
import pt.iservices.ismedia.helpers.logger.AppLogger
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.helpers.mqtt.MqttManager
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.oneImageChannel
import pt.iservices.ismedia.testsupport.LocalApiServer
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.iservices.ismedia.ws.model.machineIdentifier
import pt.norvatra.downloadmanager.DownloadManager

/**
 * Every command goes through CommandManager and is acknowledged on
 * player/send_command_ack.php of the local server.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CommandManagerTest {
    /**
     * Handlers are registered with on before the server starts or before a command is sent, and
     * tests that need a failing reply register the path again.
     */
    private val server = LocalApiServer()
    private val app get() = iSMedia.instance
    /**
     * Starts at 100 and grows by one per command, so each command in a test has its own id for
     * ack() to match; the MQTT test instead uses the id 7 written in its own message.
     */
    private var nextId = 100

    @Before
    fun setUp() {
        server.on("player/send_command_ack.php") { """{"status":"ok"}""" }
        server.on("player/send_log.php") { """{"status":"ok"}""" }
        server.start()
        // Not rooted, so reboot_device is expected to fail with a "not rooted" result.
        app.setRooted(false)
        // Machine id 42 comes back as machineId in each acknowledgement; the no-machine-id test
        // replaces it with null.
        app.machineInfo = machineInfo("42")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun machineInfo(id: String?) = MachineInfo(machineId = id, orientation = null, orientationChangedAt = null)

    /**
     * Returns the id it assigned, which is what ack() looks up.
     */
    private fun send(key: String, value: String = ""): Int {
        val id = nextId++
        CommandManager.addCommands(AppCommand(id, key, value))
        return id
    }

    /** Waits (running the main looper) until [test] holds. */
    private fun waitFor(timeoutMs: Long = 15_000, what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!test()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // The main looper does not run by itself in these tests, so idling it lets callbacks
            // posted from background threads run; the 20 ms sleep gives those threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The acknowledgement the server got for command [id]. */
    private fun ack(id: Int): JsonObject {
        var found: JsonObject? = null
        waitFor(what = "ack of $id") {
            // Parses every recorded ack body on each pass and compares commandId as a string, so
            // command 100 matches "100"; asking again for the same id returns the same first
            // match.
            found = server.requestsTo("player/send_command_ack.php")
                .map { JsonParser.parseString(it.body).asJsonObject }
                .firstOrNull { it["commandId"].asString == id.toString() }
            found != null
        }
        return found!!
    }

    private fun JsonObject.result() = this["commandResult"].asString

    /**
     * setup() runs the activity through create, start and resume, giving the window that
     * screenshots and the identify dialog need.
     */
    private fun startActivity(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun mqttCommandIsCarriedOutAndAcknowledged() {
        // Port 0 asks for any free port, and the socket is closed at once so the broker can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        // Tries mosquitto on the PATH, then the absolute path; firstNotNullOf throws if neither
        // process starts.
        val mosquitto = listOf("mosquitto", "/usr/sbin/mosquitto").firstNotNullOf { exe ->
            runCatching { ProcessBuilder(exe, "-v", "-p", port.toString()).redirectErrorStream(true).start() }.getOrNull()
        }
        val brokerLog = StringBuffer()
        // A daemon thread copies the broker's merged output into a synchronized buffer that the
        // waits below search.
        Thread { runCatching { mosquitto.inputStream.bufferedReader().forEachLine { brokerLog.appendLine(it) } } }.apply { isDaemon = true }.start()
        try {
            waitFor(what = "broker") { brokerLog.contains("Opening ipv4 listen socket") }
            MqttManager.reconfigure(app, "127.0.0.1:$port")
            // Waiting for SUBSCRIBE ensures publishing cannot happen before the app listens on the
            // topic.
            waitFor(what = "subscription") { brokerLog.contains("Received SUBSCRIBE") }
            assertTrue(MqttManager.status().isConnected())

            // Publishes on the machineIdentifier topic and asserts that mosquitto_pub exits with
            // 0.
            fun publish(message: String) = assertEquals(0, ProcessBuilder(
                "mosquitto_pub", "-p", port.toString(), "-t", machineIdentifier, "-m", message
            ).start().waitFor())
            // a message that is not a Command does not end the subscription
            publish("not json")
            // The code is sent in lower case; the ack reports it as RESTART_PLAYBACK.
            publish("""{"commandId":"7","commandCode":"restart_playback","commandValue":""}""")

            val ack = ack(7)
            assertEquals("RESTART_PLAYBACK", ack["commandCode"].asString)
            assertEquals("EXECUTED", ack.result())
            assertEquals(42L, ack["machineId"].asLong)
        } finally {
            // runBlocking waits for stopSync to finish before the broker is destroyed, and the
            // check after the finally block expects the client to be disconnected.
            kotlinx.coroutines.runBlocking { MqttManager.stopSync() }
            mosquitto.destroy()
        }
        assertFalse(MqttManager.status().isConnected())
    }

    @Test
    fun getLogsRotatesAndUploadsTheCurrentLog() {
        ConnectionManager.start(app)
        waitFor(what = "connectivity") { ConnectionManager.isConnected() }
        AppLoggerBridge.log(EventType.API_FAILURE, "entry-for-get-logs")
        // Waits until the line is on disk, so the log that get_logs rotates and uploads already
        // contains it.
        waitFor(what = "log line") { AppLogger.currentLogFile?.takeIf { it.exists() }?.readText()?.contains("entry-for-get-logs") == true }

        val id = send("get_logs")

        assertEquals("EXECUTED", ack(id).result())
        val upload = server.awaitRequest("player/send_log.php")
        assertTrue(upload.body.contains("entry-for-get-logs"))
        // After the upload, no file ending in .pending is left in the log directory.
        assertTrue(AppLogger.getLogDirectory()!!.listFiles()!!.none { it.name.endsWith(".pending") })
    }

    @Test
    fun identifyShowsQuickInfoForTheGivenSeconds() {
        startActivity()

        // The value "10" is the number of seconds the dialog stays up.
        assertEquals("EXECUTED", ack(send("identify", "10")).result())
        waitFor(what = "dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()

        // After 9 s the dialog is still up and after 11 s it is gone, which bounds its closing
        // between those times.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun downloadedWallpaperIsSetAsDeviceWallpaper() {
        // A 40x30 image, so its size tells it apart from the 8x8 older files.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server.onBytes("/files/wallpaper.png", png, "image/png")
        // ten older wallpapers (8x8), so the new one is the eleventh file
        val old = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Each of the ten writes uses the name getWallpaperName gives at that access.
        repeat(10) { File(AppFolders.getWallpaperDir(), AppFolders.getWallpaperName).writeBytes(old) }

        // the download the updates reply's wallpaper_url starts; its completion queues set_wallpaper
        DownloadManager(app, WallpaperDownloadCallback()).apply {
            addDownload(
                identifier = 0,
                url = "https://media-api.example/files/wallpaper.png",
                filename = AppFolders.getWallpaperName,
                destination = AppFolders.getWallpaperDir().absolutePath
            )
            startDownload()
        }

        var ack: JsonObject? = null
        // The command id comes from the download callback, not from send, so the ack is matched by
        // commandCode instead.
        waitFor(what = "set_wallpaper ack") {
            ack = server.requestsTo("player/send_command_ack.php").map { JsonParser.parseString(it.body).asJsonObject }
                .firstOrNull { it["commandCode"].asString == "SET_WALLPAPER" }
            ack != null
        }
        assertEquals("EXECUTED", ack!!.result())
        // The system wallpaper must be the 40x30 download rather than an 8x8 older file.
        val wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        assertEquals(40, wallpaper.width)
        assertEquals(30, wallpaper.height)
    }

    @Test
    fun screenshotTravelsAsJpegDataUriAndTheFileIsDeleted() {
        startActivity()

        val result = ack(send("capture_screenshot")).result()

        assertTrue(result, result.startsWith("data:image/jpeg;base64,"))
        // The text after the first comma is the base64 payload, and it must open with the JPEG
        // start bytes FF D8.
        val jpeg = Base64.decode(result.substringAfter(","), Base64.DEFAULT)
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        // Passes when the folder is either missing or empty.
        waitFor(what = "file deleted") { AppFolders.getScreenshotsFolder().listFiles().isNullOrEmpty() }
    }

    @Test
    fun playbackCacheAndAppCommandsAreExecuted() {
        // Zero, so reaching 10_000 later shows that quick_updates ran.
        app.timeLimit = 0
        // One batch, as the updates reply queues them, so they run in this order: restart_app first
        // (its release() clears timeLimit and the cached machine info), quick_updates last
        val ids = listOf("restart_app", "restart_playback", "delete_unused_cache",
            "delete_cache_and_restart_player", "quick_updates").associateWith { nextId++ }
        CommandManager.addCommands(ids.map { (key, id) -> AppCommand(id, key, "") })

        // The key is the assertion message, naming the command that failed.
        ids.forEach { (key, id) -> assertEquals(key, "EXECUTED", ack(id).result()) }
        waitFor(what = "restart") { shadowOf(app).nextStartedActivity != null }
        waitFor(what = "fast mode") { app.timeLimit == 10_000L && app.machineInfo?.fastMode == true }
    }

    @Test
    fun deleteCacheAndRestartStopsThePlayingMediaOnTheMainThread() {
        val (png, channel) = oneImageChannel()
        val activity = startActivity()
        MediaProcessor.setCurrentChannel(channel)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentById(R.id.container))
        // Drains the activities started so far, so the wait below only sees the restart.
        while (shadowOf(app).nextStartedActivity != null) Unit   // the activities started so far

        assertEquals("EXECUTED", ack(send("delete_cache_and_restart_player")).result())

        waitFor(what = "restart") { shadowOf(app).nextStartedActivity != null }
        // The fragment being gone and the png being deleted show that the running media was
        // stopped and the cache cleared.
        assertNull("the playing fragment is removed", activity.supportFragmentManager.findFragmentById(R.id.container))
        assertFalse(png.exists())
    }

    @Test
    fun rebootWithoutRootApkUpdateAndUnknownCodesFail() {
        // All three are queued before any ack is awaited.
        val reboot = send("reboot_device")
        val apk = send("force_application_apk_update")
        val unknown = send("self_destruct")

        assertTrue(ack(reboot).result().contains("not rooted"))
        assertTrue(ack(apk).result().contains("temporarily disabled"))
        assertTrue(ack(unknown).result().contains("self_destruct"))
        // The code is reported as UNKNOWN, while the raw key appears in the result text.
        assertEquals("UNKNOWN", ack(unknown)["commandCode"].asString)
    }

    @Test
    fun withoutMachineIdNothingIsAcknowledgedAndNothingIsCarriedOut() {
        app.machineInfo = machineInfo(null)
        app.timeLimit = 0

        send("quick_updates")

        // No ack is sent in this case, so the test waits for the abort line in the log instead.
        waitFor(what = "abort logged") {
            AppLogger.currentLogFile?.takeIf { it.exists() }?.readText()?.contains("Aborting for safety") == true
        }
        assertTrue(server.requestsTo("player/send_command_ack.php").isEmpty())
        // timeLimit is not 10_000, so quick_updates did not run.
        assertNotEquals(10_000L, app.timeLimit)
    }

    @Test
    fun aRefusedAcknowledgementStillCarriesOutTheCommand() {
        // A 500 reply to the ack; the server still records the request.
        server.on("player/send_command_ack.php", status = 500) { """{"status":"error"}""" }
        app.timeLimit = 0

        // Only waits for the refused ack to be recorded; its content is not checked.
        ack(send("quick_updates"))

        waitFor(what = "fast mode") { app.timeLimit == 10_000L }
    }

    @Test
    fun screenshotWithoutAWindowIsAcknowledgedFailed() {
        // No activity is started, so there is no window to capture.
        assertEquals("Fail to capture screenshot!", ack(send("capture_screenshot")).result())
    }
}

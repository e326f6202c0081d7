package pt.iservices.ismedia.helpers.controllers

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import pt.iservices.ismedia.MainActivity
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.SPreferences.getOrientation
import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.cache.CacheController
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.iservices.ismedia.ws.model.Version
import pt.iservices.ismedia.ws.model.responses.ApiResponse
import pt.iservices.ismedia.testsupport.LocalApiServer

/**
 * The server calls of MediaPlayerController through the app's own ApiClient against
 * [LocalApiServer]; the code's fixed host names reach it through the surefire settings.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MediaPlayerControllerTest {

    private val server = LocalApiServer()
    private val app get() = iSMedia.getInstance()

    private val config = """{"serverTime":5,"mqttServer":"",
        "machineInfo":{"machineId":"7","name":"Lobby","orientation":"1","orientationChangedAt":100}}"""
    private val content = """{"serverTime":1234,"machineDisplayLink":"x","channels":[{"associationId":"11","idChannel":3,"name":"News","contents":[]}]}"""

    @Before
    fun up() {
        server.start()
        // The Application's connectivity loop may have probed before the server was up.
        ConnectionManager.start(app)
        awaitTrue("online") { ConnectionManager.isConnected() }
    }

    @After
    fun down() {
        app.mediaController?.release()
        ConnectionManager.stop()
        server.stop()
    }

    private fun awaitTrue(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun controller(): MediaPlayerController {
        Robolectric.buildActivity(MainActivity::class.java).create()
        return app.mediaController!!
    }

    /** The first connectivity report fetches and applies the configuration, then the content. */
    @Test
    fun firstConnectivityReportAppliesConfigurationThenFetchesContent() {
        server.on("player/get_configuration.php") { config }
        server.on("content/get_media.php") { content }

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertTrue(server.awaitRequest("player/get_configuration.php").body.contains("\"requestInfo\""))
        server.awaitRequest("content/get_media.php")
        awaitTrue("content applied") { app.serverTime == 1234L }
        assertEquals("7", app.machineInfo?.machineId)
        assertEquals(1, ismedia_sharedPreferences?.getOrientation())
        assertEquals("Lobby", CacheController.getConfigCache()?.machineInfo?.name)
    }

    /** The content reply is cached and its channels handed on. */
    @Test
    fun contentIsPostedCachedAndApplied() {
        server.on("content/get_media.php") { content }
        val mpc = controller()
        app.machineInfo = MachineInfo(machineId = "7", orientation = null, orientationChangedAt = null)

        mpc.getMachineContent()

        val request = server.awaitRequest("content/get_media.php")
        assertTrue(request.body.contains("\"macAddress\""))
        // OS-Version is the kernel release alone, the word after "Linux version" in /proc/version.
        assertEquals(java.io.File("/proc/version").readText().split(" ")[2], request.headers["os-version"])
        awaitTrue("content cached") { CacheController.getAPICache()?.channels?.firstOrNull()?.name == "News" }
        awaitTrue("server time") { app.serverTime == 1234L }
    }

    /** A reply without channels is not cached, so the last good channels stay for offline use. */
    @Test
    fun contentWithoutChannelsKeepsTheLastGoodCache() {
        CacheController.storeCache(com.google.gson.Gson().fromJson(content, ApiResponse::class.java))
        server.on("content/get_media.php") { """{"serverTime":99,"channels":[]}""" }
        val mpc = controller()
        app.machineInfo = MachineInfo(machineId = "7", orientation = null, orientationChangedAt = null)

        mpc.getMachineContent()

        server.awaitRequest("content/get_media.php")
        Thread.sleep(500)
        assertEquals("News", CacheController.getAPICache()?.channels?.firstOrNull()?.name)
    }

    /** An updates poll applies a newer orientation and, with hasUpdates, fetches content. */
    @Test
    fun updatesPollAppliesOrientationAndFetchesContent() {
        server.on("player/get_machine_updates.php") {
            """{"hasUpdates":true,"orientation":"2","orientationChangedAt":500,"commands":[]}"""
        }
        server.on("content/get_media.php") { content }
        val mpc = controller()
        app.machineInfo = MachineInfo(machineId = "7", orientation = null, orientationChangedAt = null)

        mpc.getMachineUpdates()

        server.awaitRequest("player/get_machine_updates.php")
        server.awaitRequest("content/get_media.php")
        assertEquals(2, ismedia_sharedPreferences?.getOrientation())
        awaitTrue("updates cached") { CacheController.getUpdatesCache()?.hasUpdates == true }
    }

    /** A new app version whose reply has no id is still downloaded into the versions folder. */
    @Test
    fun newVersionWithoutIdIsDownloaded() {
        server.onBytes("/files/app.apk", ByteArray(64))
        val mpc = controller()

        mpc.downloadNewAPK(Version(id = null, apkPath = "https://media-api.example/files/app.apk", lenght = "64"))

        awaitTrue("apk stored") { java.io.File(AppFolders.getVersionFolder(), "app.apk").length() == 64L }
    }

    /** Fast mode from the configuration polls for updates at its first 10 s tick. */
    @Test
    fun fastModePollsAtItsFirstTick() {
        server.on("player/get_configuration.php") {
            config.replace("\"machineId\"", "\"fastMode\":true,\"remainingFastMode\":60,\"machineId\"")
        }
        server.on("player/get_machine_updates.php") { """{"hasUpdates":false}""" }
        val mpc = controller()
        var configured: Boolean? = null

        mpc.getConfiguration { configured = it }

        awaitTrue("configured") { configured != null }
        assertTrue(app.fastMode)
        server.awaitRequest("player/get_machine_updates.php", timeoutMs = 15_000)
    }

    /** With the probe failing, configuration and content are replayed from the caches. */
    @Test
    fun offlineReplaysTheCaches() {
        CacheController.storeCache(config)
        CacheController.storeCache(com.google.gson.Gson().fromJson(content, ApiResponse::class.java))
        server.probeReachable = false
        ConnectionManager.start(app)
        awaitTrue("offline") { !ConnectionManager.isConnected() }
        val mpc = controller()
        var configured: Boolean? = null

        mpc.getConfiguration { configured = it }
        mpc.getMachineContent()

        awaitTrue("configured") { configured != null }
        assertEquals(true, configured)
        assertEquals("7", app.machineInfo?.machineId)
        assertEquals(1234L, app.serverTime)
        assertTrue(server.requests.none { it.path.startsWith(LocalApiServer.API_PATH) })
    }

    /** A failed configuration reply reports false and leaves the stored configuration as it was. */
    @Test
    fun configurationServerErrorReportsFalseAndKeepsTheCache() {
        CacheController.storeCache(config)
        server.on("player/get_configuration.php", status = 500) { """{"error":"down"}""" }
        val mpc = controller()
        var configured: Boolean? = null

        mpc.getConfiguration { configured = it }

        awaitTrue("answered") { configured != null }
        assertFalse(configured!!)
        assertEquals("Lobby", CacheController.getConfigCache()?.machineInfo?.name)
    }
}

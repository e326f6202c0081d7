/*
 * Tests AppLogger's file log against a LocalApiServer that is started before each test and stopped
 * after it. Entries go to current_app_<day>_log.log in the log directory, and rotated files sit
 * beside it as .pending files. forceLogUpload posts those pending files to player/send_log.php.
 * Writing and uploading finish off the test thread, so each test polls the files or the server's
 * recorded requests with waitFor instead of asserting at once. The upload tests first start
 * ConnectionManager and wait until it reports connected, because the offline test shows that
 * nothing is sent otherwise.
 */
package pt.iservices.ismedia.helpers.logger

import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import pt.iservices.ismedia.testsupport.LocalApiServer

/**
 * AppLogger (set up by iSMedia.onCreate) writes, rotates and uploads the app log.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppLoggerTest {
    private val server = LocalApiServer()
    private val dir: File get() = AppLogger.getLogDirectory()!!
    /**
     * Computed once per test, and every file name below is built from it, so the logger must name
     * its files with the same yyyyMMdd day.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() {
        server.start()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Checks test every 20 ms and throws AssertionError once timeoutMs has passed. With the
     * default of 15 s, a condition that turns true after 100 ms takes about five checks.
     */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!test()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun current() = File(dir, "current_app_${today}_log.log")

    /**
     * Writes lines valid JSON entries, each ending in a newline, so pendingFile(3) holds m1, m2
     * and m3 as three readable lines.
     */
    private fun pendingFile(lines: Int): File = File(dir, "log_${today}_1.pending").apply {
        writeText((1..lines).joinToString("\n", postfix = "\n") {
            """{"logDate":"2026-01-01 00:00:00","message":"m$it","stackTrace":null,"type":"API_FAILURE"}"""
        })
    }

    private fun connect() {
        ConnectionManager.start(iSMedia.instance)
        waitFor("connectivity") { ConnectionManager.isConnected() }
    }

    @Test
    fun allowedEventsAreWrittenAsJsonLines() {
        // The entry that is not allowed is logged first, so its absence shows that it was filtered
        // and not merely written later.
        AppLoggerBridge.log(EventType.INFORMATION, "not-allowed")
        AppLoggerBridge.log(EventType.API_FAILURE, "allowed", IllegalStateException("boom"))

        waitFor("entry") { current().exists() && current().readText().contains("allowed") }
        val lines = current().readLines()
        assertFalse(lines.any { it.contains("not-allowed") })
        // The quotes matter here: "not-allowed" also contains allowed, but it never contains
        // "allowed" with a quote on each side.
        val entry = JsonParser.parseString(lines.last { it.contains("\"allowed\"") }).asJsonObject
        assertEquals("API_FAILURE", entry["type"].asString)
        assertTrue(entry["stackTrace"].asString.contains("IllegalStateException"))
    }

    @Test
    fun currentFileRotatesToPendingAtOneMegabyte() {
        // Keeps the connectivity probe failing, so the rotated file stays pending and is not
        // uploaded before it is checked.
        server.probeReachable = false
        // 1048576 x characters plus a newline is 1048577 bytes, just over one megabyte, so the
        // next entry makes the file rotate.
        current().writeText("x".repeat(1024 * 1024) + "\n")

        AppLoggerBridge.log(EventType.FILE_ERROR, "after-rotation")

        waitFor("rotation") { current().exists() && current().readText().contains("after-rotation") }
        // After rotation, the new current file holds only the entry logged after it.
        assertEquals(1, current().readLines().size)
        val pending = dir.listFiles()!!.single { it.name.endsWith(".pending") }
        assertTrue(pending.name.startsWith("log_${today}_"))
        assertTrue(pending.length() > 1024 * 1024)
    }

    @Test
    fun pendingLogsAreUploadedInBatchesOf500AndRemoved() {
        server.on("player/send_log.php") { """{"status":"ok"}""" }
        connect()
        val pending = pendingFile(1200)

        AppLogger.forceLogUpload()

        waitFor("upload") { !pending.exists() }
        val batches = server.requestsTo("player/send_log.php").map {
            JsonParser.parseString(it.body).asJsonObject["logs"].asJsonArray.size()
        }
        // 1200 lines split as 500 + 500 + 200.
        assertEquals(listOf(500, 500, 200), batches)
    }

    @Test
    fun aFileWithNoReadableLineIsDroppedAndTheNextOneSent() {
        server.on("player/send_log.php") { """{"status":"ok"}""" }
        connect()
        // Index 0 and a very old modification time put this file ahead of the valid one, and its
        // only line is cut-off JSON.
        val truncated = File(dir, "log_${today}_0.pending").apply { writeText("{\"logDate\":\"2026-01\n"); setLastModified(1_000_000) }
        val pending = pendingFile(3)

        AppLogger.forceLogUpload()

        waitFor("upload") { !pending.exists() }
        assertFalse(truncated.exists())
        // A single request means the dropped file produced none of its own.
        assertEquals(1, server.requestsTo("player/send_log.php").size)
    }

    @Test
    fun aRefusedBatchKeepsTheWholeFile() {
        var calls = 0
        server.on("player/send_log.php", status = 200) {
            // The first batch is accepted. Later calls throw, so the server answers 500.
            if (++calls == 1) """{"status":"ok"}""" else throw IllegalStateException("refused")
        }
        connect()
        val pending = pendingFile(600)

        AppLogger.forceLogUpload()

        waitFor("two batches") { server.requestsTo("player/send_log.php").size == 2 }
        // 600 lines make batches of 500 and 100. The pause gives the logger time to act on the
        // refused second batch before the file is checked.
        Thread.sleep(300)
        assertTrue(pending.exists())
        // All 600 lines remain, including the 500 that the server accepted.
        assertEquals(600, pending.readLines().size)
    }

    @Test
    fun offlineUploadSendsNothing() {
        server.on("player/send_log.php") { """{"status":"ok"}""" }
        server.probeReachable = false
        ConnectionManager.start(iSMedia.instance)
        // Waits for at least one probe of "/" and a disconnected state, so isConnected reflects
        // the 503 answer.
        waitFor("offline") { server.requestsTo("/").isNotEmpty() && !ConnectionManager.isConnected() }
        val pending = pendingFile(3)

        // Runs the queue directly, so it has finished before the asserts and no waiting is needed.
        kotlinx.coroutines.runBlocking { AppLogger.processAllLogQueue() }

        assertTrue(pending.exists())
        assertNull(server.requestsTo("player/send_log.php").firstOrNull())
    }
}

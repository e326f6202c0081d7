package pt.norvatra.isconnectivitychecker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import pt.iservices.ismedia.helpers.ConnectionManager
import pt.iservices.ismedia.testsupport.LocalApiServer

/**
 * Connectivity monitoring: the HEAD probe of https://www.google.com, answered by
 * [LocalApiServer] through the surefire host mapping.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ConnectivityCheckerTest {

    private val server = LocalApiServer()

    @Before
    fun up() {
        server.start()
    }

    @After
    fun down() {
        ConnectionManager.stop()
        server.stop()
    }

    /** The monitoring loop probes and reports the state to the registered listener. */
    @Test
    fun monitoringLoopReportsTheProbeResult() {
        val reports = java.util.concurrent.LinkedBlockingQueue<Boolean>()
        ConnectionManager.setOnConnectionStateChanged { reports.add(it) }

        ConnectionManager.start(RuntimeEnvironment.getApplication())

        // A probe of the Application's own loop, started before the server, may report false first.
        while (true) {
            val connected = reports.poll(10, java.util.concurrent.TimeUnit.SECONDS) ?: throw AssertionError("no report")
            if (connected) break
        }
        assertTrue(ConnectionManager.isConnected())
        assertEquals("HEAD", server.awaitRequest("/").method)
    }

    /** A caller that arrives while a check is running still gets an answer (the loop and onResume share one checker). */
    @Test
    fun secondCallerDuringARunningCheckIsResumed() {
        server.on("/") { Thread.sleep(1_500); "" }
        val checker = ConnectivityChecker(RuntimeEnvironment.getApplication())
        val scope = CoroutineScope(Dispatchers.IO)

        val first = scope.async { checker.asyncCheckConnection() }
        Thread.sleep(500)
        val second = scope.async { checker.asyncCheckConnection() }

        runBlocking {
            withTimeout(10_000) {
                assertTrue(first.await())
                assertTrue(second.await())
            }
        }
    }
}

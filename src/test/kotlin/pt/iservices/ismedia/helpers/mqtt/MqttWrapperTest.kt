package pt.iservices.ismedia.helpers.mqtt

import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The MQTT client wrapper: one client per broker host, its release, and the port types. */
@RunWith(RobolectricTestRunner::class)
class MqttWrapperTest {

    private val wrapper = MqttWrapper()
    private val disconnects = LinkedBlockingQueue<MqttClientDisconnectedContext>()

    private suspend fun init(host: String, type: MqttConfigOptions.ServerPortType) = wrapper.initMqttClient(
        RuntimeEnvironment.getApplication(), MqttConfigOptions("wrapper-test", host, type), {}, { disconnects.add(it) })

    /**
     * Connects to a broker that is not there, and returns the refused client's first disconnect.
     * The connect waits on, as the client goes on reconnecting, so it runs apart.
     */
    private fun refusedConnect(): MqttClientDisconnectedContext {
        CoroutineScope(Dispatchers.IO).launch { runCatching { wrapper.connectToBroker() } }
        return disconnects.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no disconnect reported")
    }

    @After
    fun down() = runBlocking { wrapper.releaseMqttClient() }

    @Test
    fun aClientIsKeptForItsHostAndReleasedForAnother() = runBlocking {
        init("127.0.0.1", MqttConfigOptions.ServerPortType.TCP)

        assertFalse(wrapper.canInitMqttClient("127.0.0.1"))
        assertTrue(wrapper.canInitMqttClient("localhost"))
        assertEquals("", wrapper.serverHost)
    }

    @Test
    fun releaseStopsAClientThatIsReconnecting() = runBlocking {
        init("127.0.0.1", MqttConfigOptions.ServerPortType.Custom(ServerSocket(0).use { it.localPort }))
        val client = refusedConnect().clientConfig

        wrapper.releaseMqttClient()

        // its next attempt, about a second later, is its last
        val end = System.currentTimeMillis() + 10_000
        while (client.state != MqttClientState.DISCONNECTED && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(MqttClientState.DISCONNECTED, client.state)
    }

    @Test
    fun wssCarriesMqttOverATlsWebsocket() = runBlocking {
        init("127.0.0.1", MqttConfigOptions.ServerPortType.WSS)

        val client = refusedConnect().clientConfig

        assertTrue(client.webSocketConfig.isPresent)
        assertTrue(client.sslConfig.isPresent)
    }
}

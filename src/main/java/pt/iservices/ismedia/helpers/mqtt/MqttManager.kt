package pt.iservices.ismedia.helpers.mqtt

import android.content.Context
import com.google.gson.Gson
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.iservices.ismedia.helpers.BaseManager
import pt.iservices.ismedia.helpers.command.CommandManager
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.ws.model.Command
import pt.iservices.ismedia.ws.model.machineIdentifier
import pt.iservices.ismedia.ws.model.toAppCommandList
import timber.log.Timber

/**
 * Keeps one MQTT client for the broker host the server configures, and subscribes it to a single
 * topic: the machine identifier. Each message on that topic is one Command JSON object, the same
 * one the updates reply carries, and is queued in CommandManager as the polled commands are.
 *
 * The host may carry a port ("host:port"): 8883 uses TLS with the bundled CA, any other port plain
 * TCP. Without a port the client connects over TCP to 1883.
 */
object MqttManager : BaseManager() {
    private val mqttWrapper = MqttWrapper()

    /**
     * Reconfigure and stop run one at a time, so a client is never built and released at once.
     */
    private val lock = Mutex()
    private val gson = Gson()

    /**
     * The topic the current client subscribed to, null until it has. A new client starts
     * unsubscribed; the client itself subscribes again after a reconnect.
     */
    @Volatile
    private var subscribedTopic: String? = null

    fun status(): MqttStatus = mqttWrapper.mqttStatus

    /**
     * Builds a client when there is none or the host changed, and connects it when [connect] is
     * set and it is not connected yet.
     */
    fun reconfigure(context: Context, host: String, connect: Boolean = true) {
        launchInSystem {
            lock.withLock {
                try {
                    val port = host.substringAfterLast(':', "").toIntOrNull()
                    val serverHost = if (port != null) host.substringBeforeLast(':') else host

                    // A client built for another host is released here, and a new one built.
                    if (mqttWrapper.canInitMqttClient(serverHost)) {
                        subscribedTopic = null
                        val portType = when (port) {
                            null -> MqttConfigOptions.ServerPortType.TCP
                            MqttConfigOptions.ServerPortType.SSL.value -> MqttConfigOptions.ServerPortType.SSL
                            else -> MqttConfigOptions.ServerPortType.Custom(port)
                        }
                        mqttWrapper.initMqttClient(
                            context = context,
                            mqttConfigOptions = MqttConfigOptions(machineIdentifier, serverHost, portType),
                            onConnected = { launchInSystem { subscribe() } },
                            onDisconnected = { Timber.d("MQTT disconnected: ${it.cause.localizedMessage}") }
                        )
                    }

                    if (connect && status().isConnected().not()) {
                        mqttWrapper.connectToBroker()
                    }
                } catch (e: Exception) {
                    val message = e.localizedMessage ?: e.message ?: "Fail to connect to MQTT Broker `$host`!"
                    Timber.e(e, message)
                    AppLoggerBridge.log(EventType.NO_CONNECTION, message, e)
                }
            }
        }
    }

    private suspend fun subscribe() {
        lock.withLock {
            val topic = machineIdentifier
            if (subscribedTopic == topic) return
            try {
                mqttWrapper.subscribe(topic) { onMessage(it) }
                subscribedTopic = topic
                Timber.d("Subscribed to MQTT topic `$topic`")
            } catch (e: Exception) {
                val message = e.localizedMessage ?: e.message ?: "Fail to subscribe to MQTT topic `$topic`!"
                Timber.e(e, message)
                AppLoggerBridge.log(EventType.COMMAND_ERROR, message, e)
            }
        }
    }

    private fun onMessage(publish: Mqtt3Publish) {
        try {
            val json = String(publish.payloadAsBytes, Charsets.UTF_8)
            Timber.d("MQTT message on `${publish.topic}`: $json")

            val command: Command = gson.fromJson(json, Command::class.java)
            val commands = listOf(command).toAppCommandList()
            if (commands.isNotEmpty()) {
                CommandManager.addCommands(commands)
            }
        } catch (e: Exception) {
            val message = e.localizedMessage ?: e.message ?: "Fail to read MQTT command!"
            Timber.e(e, message)
            AppLoggerBridge.log(EventType.COMMAND_ERROR, message, e)
        }
    }

    override fun stop() {
        super.stop()
        launchInSystem { release() }
    }

    suspend fun stopSync() {
        super.stop()
        release()
    }

    private suspend fun release() {
        lock.withLock {
            subscribedTopic = null
            mqttWrapper.releaseMqttClient()
        }
    }
}

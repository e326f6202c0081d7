/*
 * Wraps a single HiveMQ MQTT 3 client and turns its future-based async API into suspending calls.
 * initMqttClient builds the client with its transport, TLS and automatic reconnect, but does not
 * connect. A caller then runs connectToBroker and afterwards subscribes, publishes or
 * unsubscribes, and finally calls releaseMqttClient. The connected and disconnected listeners
 * update the shared mqttStatus and forward events to the caller's callbacks, but only while their
 * client is still the one held in _mqttClient. Every broker operation throws IllegalStateException
 * when no client is held, and canInitMqttClient decides whether a new client is needed for a given
 * host.
 */
package pt.iservices.ismedia.helpers.mqtt

import android.content.Context
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter
import com.hivemq.client.mqtt.lifecycle.MqttClientAutoReconnect
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscription
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAck
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.suspendCancellableCoroutine
import pt.iservices.ismedia.R
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class MqttWrapper {

    /**
     * Null before initMqttClient succeeds and after releaseMqttClient. The listeners compare their
     * own client to this field by identity to detect that they belong to a client that has been
     * replaced or released.
     */
    private var _mqttClient: Mqtt3Client? = null
    /**
     * Kept alongside the client so that serverHost and isEqualServerHost can report which host the
     * current client was built for. It is cleared together with the client.
     */
    private var _mqttConfigOptions: MqttConfigOptions? = null
    /**
     * Starts as DISCONNECTED. The listeners of the current client change its fields in place
     * rather than assigning a new object.
     */
    var mqttStatus: MqttStatus = MqttStatus(MqttClientState.DISCONNECTED)

    /**
     * Empty string when no config is stored, for example after a release.
     */
    val serverHost: String
        get() = _mqttConfigOptions?.serverHost?:""

    init {
        Timber.d("!!! Initializing MQTT !!!")
    }

    /**
     * Builds the client only; connectToBroker must be called next. Build errors are logged and
     * swallowed, so _mqttClient keeps its previous value while the new config is already stored.
     * If a client was already held, it is replaced without a disconnect, and its listeners then
     * stop it because it is no longer current.
     */
    suspend fun initMqttClient (context: Context,
                                mqttConfigOptions: MqttConfigOptions,
                                onConnected: (MqttClientConnectedContext) -> Unit,
                                onDisconnected: (MqttClientDisconnectedContext) -> Unit) {
        Timber.d("Initializing MQTT Client ...")
        _mqttConfigOptions = mqttConfigOptions
        Timber.d("MQTT Config with $_mqttConfigOptions")
        try {
            var builder = MqttClient.builder()
                .useMqttVersion3()
                .identifier(mqttConfigOptions.identifier)
                .serverHost(mqttConfigOptions.serverHost)
                .serverPort(mqttConfigOptions.serverPort)
            Timber.d("MQTT Client Configuration server port: ${mqttConfigOptions.serverPortType} - ${mqttConfigOptions.serverPort}")
            // WS and WSS carry MQTT over a websocket; WSS adds the same TLS as SSL.
            if (mqttConfigOptions.serverPortType == MqttConfigOptions.ServerPortType.WS ||
                mqttConfigOptions.serverPortType == MqttConfigOptions.ServerPortType.WSS) {
                builder.webSocketWithDefaultConfig()
            }
            // TLS trusts the CA from the raw resource when TlsUtil yields a config, and otherwise
            // falls back to the library's default SSL settings.
            if (mqttConfigOptions.serverPortType == MqttConfigOptions.ServerPortType.SSL ||
                mqttConfigOptions.serverPortType == MqttConfigOptions.ServerPortType.WSS) {
                Timber.d("Enabling SSL/TLS support! Setting TLS Config...")
                val tlsConfig = TlsUtil.createTlsConfig(context, R.raw.ca)
                if (tlsConfig !=null) {
                    Timber.d("Setting TLS Config")
                    builder.sslConfig()
                        .trustManagerFactory(tlsConfig.trustManagerFactory)
                        .applySslConfig()
                }
                else {
                    Timber.d("TLS Config is null! Use default config.")
                    builder.sslWithDefaultConfig()
                }
            }
            // Declared before assignment so the listener lambdas can capture the client they
            // belong to. They only fire on connect or disconnect events, which come after the
            // assignment below.
            lateinit var client: Mqtt3Client
            // The reconnect delay starts at 1 second and backs off to at most 3600 seconds between
            // attempts.
            client = builder.automaticReconnect(MqttClientAutoReconnect.builder()
                    .initialDelay(1, TimeUnit.SECONDS)
                    .maxDelay(3600, TimeUnit.SECONDS)
                    .build())
                .addConnectedListener {
                    // A client released while it was connecting disconnects at once.
                    if (_mqttClient !== client) {
                        client.toAsync().disconnect()
                        return@addConnectedListener
                    }
                    Timber.d("!!! Connected to MQTT Broker !!!")
                    // The status is set before the callback runs, so onConnected already sees
                    // CONNECTED.
                    mqttStatus.state = MqttClientState.CONNECTED
                    mqttStatus.errorMessage = "!!! Connected to MQTT Broker !!!"
                    onConnected(it)
                }
                .addDisconnectedListener {
                    // A client released while it was reconnecting makes no further attempt.
                    if (_mqttClient !== client) {
                        // Passing false cancels the automatic reconnect that this disconnect would
                        // otherwise schedule.
                        it.reconnector.reconnect(false)
                        return@addDisconnectedListener
                    }
                    Timber.d("!!! Disconnected from MQTT Broker !!!")
                    mqttStatus.state = MqttClientState.DISCONNECTED
                    // Falls back to a fixed text when the cause has no localized message.
                    mqttStatus.errorMessage = it.cause.localizedMessage?:"Fail to connect to MQTT Broker!"
                    onDisconnected(it)
                }
                .buildAsync()
            // Reached only when the build did not throw, so a failed build never replaces the
            // current client.
            _mqttClient = client
            Timber.d("MQTT Client initialized!")
        }
        catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * After this call, every broker operation throws IllegalStateException until initMqttClient
     * runs again.
     */
    suspend fun releaseMqttClient () {
        Timber.d("Disconnecting from MQTT Client and Broker ...")
        if (_mqttClient == null) {
            Timber.d("MQTT Client already released!")
        }
        else {
            // Disconnect is only attempted while connected; a client that is still connecting or
            // reconnecting stops itself through its listeners once it is no longer the current
            // one. The references below are dropped even if the disconnect fails.
            if (isConnected()) {
                Timber.d("Disconnect from MQTT Client!")
                try {
                    disconnectFromBroker()
                }
                catch (e: Exception) {
                    Timber.e(e, e.localizedMessage)
                }
            }
            _mqttClient = null
            _mqttConfigOptions = null

            Timber.d("MQTT Client released!")
        }
    }

    /**
     * Reports false when no client is held.
     */
    private fun isConnected(): Boolean {
        return _mqttClient?.state?.isConnected ?: false
    }

    /**
     * Null when no client is held.
     */
    private fun getState(): MqttClientState? {
        return _mqttClient?.state
    }

    /**
     * Returns true when there is no client, or after releasing the current one when it was built
     * for another host than [serverHost]. Returns false while a client for [serverHost] is kept.
     */
    suspend fun canInitMqttClient (serverHost: String) : Boolean {
        // Returns true without touching the config when no client is held, even if a config exists
        // from a failed build.
        if (_mqttClient == null) {
            Timber.d("MQTT Client not initialized!")
            return true
        }
        else {
            Timber.d("MQTT Client already initialized!")
            val currentServerHost = _mqttConfigOptions?.serverHost?:""
            if (isEqualServerHost(serverHost)) {
                Timber.d("MQTT Client already exists for server host: $currentServerHost!")
                return false
            }
            else {
                Timber.d("A MQTT Client already exists! ... \nDisconnect and release from current MQTT Client ...")
                // releaseMqttClient already catches disconnect failures; this catch covers
                // anything else, and true is returned regardless.
                try {
                    releaseMqttClient()
                }
                catch (e: Exception) {
                    Timber.e(e, e.localizedMessage)
                }
                return true
            }
        }
    }

    /**
     * The match ignores case, so a stored "Broker.Local" matches "broker.local". A stored empty
     * host never matches. With no config, the null receiver compares unequal to the non-null
     * argument, giving false.
     */
    fun isEqualServerHost(serverHost: String): Boolean {
        if (_mqttConfigOptions?.serverHost?.isEmpty() == true) return false
        return  _mqttConfigOptions?.serverHost.equals(serverHost, true)
    }

    /**
     * The defaults are a clean session and a 60 second keep-alive. Connection failures surface as
     * exceptions thrown from await rather than through the returned ConnAck.
     */
    suspend fun connectToBroker(cleanSession: Boolean = true,
                                keepAlive: Int = MQTT_BROKER_KEEP_ALIVE,
                                mqttBrokerCredentials: MqttBrokerCredentials? = null) : Mqtt3ConnAck {
        Timber.d("Connecting to MQTT Broker ...")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            var builder = _mqttClient!!.toAsync()
                .connectWith()
                .cleanSession(cleanSession)
                .keepAlive(keepAlive)
            // The password string is turned into bytes with Kotlin's default UTF-8 encoding.
            if (mqttBrokerCredentials != null) {
                Timber.d("Authenticating with ${mqttBrokerCredentials.username}")
                builder.simpleAuth()
                    .username(mqttBrokerCredentials.username)
                    .password(mqttBrokerCredentials.password.toByteArray())
                    .applySimpleAuth()
            }
            val future = builder.send()
            return await(future)
        }
    }

    /**
     * Resolves to null on success, since the future carries Void.
     */
    suspend fun disconnectFromBroker() : Void? {
        Timber.d("Disconnecting from broker")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync().disconnect()
            return await(future)
        }
    }

    /**
     * The callback receives the publishes matching this filter.
     */
    suspend fun subscribe (topicFilter: String, callback: (Mqtt3Publish) -> Unit) : Mqtt3SubAck {
        Timber.d("Subscribing to topic: $topicFilter")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync()
                .subscribeWith()
                .topicFilter(topicFilter)
                .callback(callback)
                .send()
            return await(future)
        }
    }

    suspend fun subscribe (topics: List<String>, callback: (Mqtt3Publish) -> Unit) : Mqtt3SubAck {
        // An empty list fails with IllegalArgumentException here, before the client check, so this
        // error wins even when no client is held.
        if (topics.isEmpty()) throw IllegalArgumentException("Topics list is empty!")
        Timber.d("Subscribing to topics: ${topics.joinToString()}")
        // Each topic becomes its own subscription, and all of them share the one callback and one
        // SUBSCRIBE request.
        val subscriptions = topics.map { Mqtt3Subscription.builder().topicFilter(it).build() }
        Timber.d("Subscriptions: ${subscriptions.joinToString()}")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync()
                .subscribeWith()
                .addSubscriptions(subscriptions)
                .callback(callback)
                .send()
            return await(future)
        }
    }

    suspend fun unsubscribe (topicFilter: String) : Void? {
        Timber.d("Unsubscribing from topic: $topicFilter")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync()
                .unsubscribeWith()
                .topicFilter(topicFilter)
                .send()
            return await(future)
        }
    }

    /**
     * There is no empty-list check here. An invalid filter makes MqttTopicFilter.of throw before
     * the client check runs.
     */
    suspend fun unsubscribe (topics: List<String>) : Void? {
        Timber.d("Unsubscribing from topics: ${topics.joinToString()}")
        val topicFilters = topics.map { MqttTopicFilter.of(it) }
        Timber.d("Topic Filters: ${topicFilters.joinToString()}")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync()
                .unsubscribeWith()
                .addTopicFilters(topicFilters)
                .send()
            return await(future)
        }
    }

    /**
     * Resolves to the sent publish once the client reports the send as complete for the chosen
     * QoS.
     */
    suspend fun publish ( topic: String,
                          payload: ByteArray,
                          qos: MqttQos,
                          retained: Boolean) : Mqtt3Publish {
        Timber.d("Publish payload: ${payload.size} to topic: $topic")
        if (_mqttClient == null) {
            throw IllegalStateException("MQTT Client not initialized!")
        }
        else {
            val future = _mqttClient!!.toAsync()
                .publishWith()
                .topic(topic)
                .payload(payload)
                .qos(qos)
                .retain(retained)
                .send()
            return await(future)
        }
    }

    suspend fun publishMessage (topic: String,
                    message: String,
                    qos: MqttQos,
                    retained: Boolean) : Mqtt3Publish {
        Timber.d("Publish message: $message to topic: $topic")
        // The message is encoded with Kotlin's default UTF-8 charset.
        val payload = message.toByteArray()
        return publish(topic, payload, qos, retained)
    }

    // Suspends until the future completes; cancelling the coroutine cancels the future
    private suspend fun <T> await(future: CompletableFuture<T>) =
        suspendCancellableCoroutine<T> { continuation ->
            future.whenComplete { result, throwable ->
                if (throwable != null) {
                    // A future that completed exceptionally rethrows its throwable in the
                    // suspended caller.
                    continuation.resumeWithException(throwable)
                } else {
                    continuation.resume(result)
                }
            }

            // Registered after whenComplete; if the future is already done, the coroutine has
            // resumed by then and this handler has nothing to cancel.
            continuation.invokeOnCancellation {
                future.cancel(true)
            }
        }

    companion object {
        /**
         * Keep-alive in seconds, used as connectToBroker's default.
         */
        private const val MQTT_BROKER_KEEP_ALIVE = 60
        const val MQTT_RECONNECT_LIMIT = 30
    }
}

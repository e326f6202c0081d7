/*
 * Mutable pair of a HiveMQ client state and optional error message.
 */
package pt.iservices.ismedia.helpers.mqtt

import com.hivemq.client.mqtt.MqttClientState

class MqttStatus (var state: MqttClientState, var errorMessage: String? = null) {
    fun isConnected(): Boolean = state.isConnected
}

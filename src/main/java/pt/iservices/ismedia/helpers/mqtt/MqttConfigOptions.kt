/*
 * Holds the identifier, host and port kind an MQTT client connects with. The numeric port is never
 * stored; serverPort reads it from serverPortType on each access.
 */
package pt.iservices.ismedia.helpers.mqtt

/// MQTT Client Configuration Options
class MqttConfigOptions(
    val identifier: String,
    val serverHost: String,
    val serverPortType: ServerPortType = ServerPortType.TCP
) {

    val serverPort: Int
        get() = serverPortType.value

    /**
     * Sealed, so the when in toString covers every case without an else; Custom passes its port
     * through as given, e.g. Custom(9001) yields 9001.
     */
    sealed class ServerPortType(val value: Int) {
        object TCP : ServerPortType(1883)
        object SSL : ServerPortType(8883)
        object WS : ServerPortType(80)
        object WSS : ServerPortType(443)
        class Custom(port: Int) : ServerPortType(port)

        override fun toString(): String {
            return when (this) {
                is Custom -> "Custom($value)"
                is TCP -> "TCP($value)"
                is SSL -> "SSL($value)"
                is WS -> "WS($value)"
                is WSS -> "WSS($value)"
            }
        }
    }

    /**
     * trimIndent strips the shared indentation and drops the blank first and last lines.
     */
    override fun toString(): String {
        return """
            MQTT Client Configuration Options: 
            identifier: $identifier 
            serverHost: $serverHost
            serverPortType: $serverPortType
        """.trimIndent()
    }
}

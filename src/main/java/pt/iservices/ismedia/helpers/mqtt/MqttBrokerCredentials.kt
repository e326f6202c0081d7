package pt.iservices.ismedia.helpers.mqtt

/**
 * User name and password for the broker's simple authentication.
 */
class MqttBrokerCredentials(val username: String, val password: String)

/*
 * Gson model of the configuration reply: server time, latest version, machine info, display
 * priorities and an MQTT server address, each zero or null by default.
 */
package pt.iservices.ismedia.ws.model.responses

import com.google.gson.annotations.SerializedName
import pt.iservices.ismedia.ws.model.MachineInfo
import pt.iservices.ismedia.ws.model.MediaPriority
import pt.iservices.ismedia.ws.model.Version

class ConfigurationResponse (
    @SerializedName("serverTime") val serverTime: Long? = 0,
    @SerializedName("latestVersion") val version: Version? = null,
    @SerializedName("machineInfo") val machineInfo: MachineInfo? = null,
    @SerializedName("displays") val priorities: List<MediaPriority>? = null,
    @SerializedName("mqttServer") val mqttServer: String? = null
)

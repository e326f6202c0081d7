/*
 * Gson payload pairing a device's MAC address with its log entries.
 */
package pt.iservices.ismedia.helpers.logger

import com.google.gson.annotations.SerializedName

class DeviceLogs(
    @SerializedName("macAddress") val macAddress: String,
    @SerializedName("logs") val logs: List<AppLogEntry>
)

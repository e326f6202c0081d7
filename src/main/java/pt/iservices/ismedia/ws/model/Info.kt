/*
 * Takes a snapshot of device state, with each default computed when an Info is built: the
 * identifier from machineIdentifier, plus Wi-Fi strength, memory, SSID, build product and model,
 * current rotation and the stored orientation-change time. The version string is fixed text rather
 * than read from the build.
 */
package pt.iservices.ismedia.ws.model

import android.os.Build
import pt.iservices.ismedia.ismedia_sharedPreferences
import pt.iservices.ismedia.helpers.SPreferences
import pt.iservices.ismedia.helpers.SPreferences.getOrientationChangedAt
import pt.iservices.ismedia.helpers.device.DeviceInfo
import pt.iservices.ismedia.iSMedia

class Info(
        val macAddress: String? = machineIdentifier,
        val androidId: String? = DeviceInfo.getAndroidId(),
        val wifiStrength: Int? = DeviceInfo.getWifiSignalStrength(),
        val deviceCurrentVersion: String? = "1.7.13 (85)",
        val deviceModel: String? = Build.PRODUCT,
        val modelNumber: String? = Build.MODEL,
        val totalMemory: Long? = DeviceInfo.getDeviceTotalMemory(),
        val availableMemory: Long? = DeviceInfo.getDeviceAvailableStorage(),
        val networkSSID: String? = DeviceInfo.getSsid(),
        val orientation: String? = iSMedia.instance.rotation.toString(),
        val orientationChangedAt: Long? = ismedia_sharedPreferences?.getOrientationChangedAt()
)

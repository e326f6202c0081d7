package pt.iservices.ismedia.helpers.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Enumeration

import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.iSMedia

import timber.log.Timber

/**
 * DeviceInfo
 *
 * Provides utility functions to retrieve information about the device,
 * such as its IP address, MAC address, Android ID, WiFi signal strength, SSID,
 * available storage, and total storage.
 *
 * ### Example Usage:
 * ```
 * val ip = DeviceInfo.getIpAddress()
 * val ssid = DeviceInfo.getSsid()
 * Timber.d("IP Address: $ip, SSID: $ssid")
 * ```
 * Most methods include error handling and return safe default values if information
 * cannot be retrieved.
 */
object DeviceInfo {

    /**
     * Retrieves the unique Android ID for the device.
     *
     * @return The Android ID as a string, or an empty string if it cannot be obtained.
     */
    fun getAndroidId(): String {
        return try {
            Settings.Secure.getString(
                iSMedia.instance.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            ""
        }
    }

    /**
     * Retrieves the device's IP address.
     *
     * @return The IP address as a string, or an empty string if it cannot be obtained.
     */
    fun getIpAddress(): String {
        return try {
            val wifiManager = getWifiManager() ?: return ""
            val ipAddress = wifiManager.connectionInfo.ipAddress
            // WifiInfo.ipAddress holds the first octet in its lowest byte, so bytes are taken low
            // to high. For example, 0x0A01A8C0 gives 192.168.1.10.
            val address = InetAddress.getByAddress(
                byteArrayOf(
                    (ipAddress and 0xFF).toByte(),
                    (ipAddress shr 8 and 0xFF).toByte(),
                    (ipAddress shr 16 and 0xFF).toByte(),
                    (ipAddress shr 24 and 0xFF).toByte()
                )
            )
            // The Wi-Fi address is returned only if a non-loopback interface carries it. If no
            // interface matches, the result is an empty string.
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration.hasMoreElements()) {
                val networkInterface = enumeration.nextElement()
                if (!networkInterface.isLoopback) {
                    val inetAddresses: Enumeration<InetAddress> = networkInterface.inetAddresses
                    while (inetAddresses.hasMoreElements()) {
                        val address1: InetAddress = inetAddresses.nextElement()
                        if (address1 != null && address1 == address) {
                            return address1.hostAddress ?: ""
                        }
                    }
                }
            }
            ""
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            ""
        }
    }

    /**
     * Retrieves the device's MAC address.
     *
     * @return The MAC address as a string, or a placeholder if it cannot be obtained.
     */
    fun getMacAddress(): String {
        // 1. WifiInfo (works if permitted)
        var macAddress = getWifiInfo()?.macAddress?.trim().orEmpty()

        // 2. Shell fallback
        if (iSMedia.instance.isRooted() && (macAddress.isEmpty() || macAddress == MAC_ADDRESS_INTERFACE_MASK)) {
            // Runs only on rooted devices. eth0 is read only if the wlan0 read fails.
            val shellResult = Utils.execCmdWithResult(
                "cat /sys/class/net/wlan0/address || cat /sys/class/net/eth0/address"
            ).trim()
            // Line breaks are removed so a trailing newline does not break validation.
            if (shellResult.isNotEmpty()) macAddress = shellResult.replace("\n", "").trim()
        }

        // 3. NetworkInterface fallback
        if (macAddress.isEmpty() || macAddress == MAC_ADDRESS_INTERFACE_MASK) {
            // Each fallback runs only while the result is still empty or the placeholder. The
            // helpers return the placeholder, never empty, on failure.
            macAddress = getMacAddressFromNetworkInterface()
        }

        //4. ConnectivityManager fallback
        if (macAddress.isEmpty() || macAddress == MAC_ADDRESS_INTERFACE_MASK) {
            macAddress = getMacAddressFromConnectivityManager()
        }

        // Normalize and validate
        macAddress = macAddress.uppercase()
        // Any value failing validation is reported as the placeholder, never as an empty string.
        return if (Utils.isValidMacAddress(macAddress)) macAddress
        else MAC_ADDRESS_INTERFACE_MASK
    }

    /**
     * Android reports this placeholder when the real MAC is hidden. Every step treats it like an
     * empty result, and getMacAddress returns it when no valid address is found.
     */
    const val MAC_ADDRESS_INTERFACE_MASK = "02:00:00:00:00:00"

    /**
     * Retrieves the MAC address from the active WiFi connection or from the
     * sysfs address files of the eth0/wlan0 interfaces.
     *
     * @return The MAC address as a string, or a placeholder if it cannot be obtained.
     */
    private fun getMacAddressFromConnectivityManager(): String {
        try {
            val cm = getConnectivityManager()
            val net = cm?.activeNetworkInfo

            // WifiInfo is consulted only when the active network is Wi-Fi. Otherwise the sysfs
            // files are tried directly.
            if (net != null && net.type == ConnectivityManager.TYPE_WIFI) {
                val mac = getWifiInfo()?.macAddress
                // The placeholder is rejected here so the sysfs files still get a chance.
                if (!mac.isNullOrEmpty() && mac != MAC_ADDRESS_INTERFACE_MASK) {
                    return mac.uppercase()
                }
            }

            // Try reading from a sysfs file
            for (iface in arrayOf("eth0", "wlan0")) {
                try {
                    val path = "/sys/class/net/$iface/address"
                    val f = File(path)
                    if (f.exists()) {
                        // Only the first line is read. use closes the reader even on the early
                        // return.
                        f.bufferedReader().use { reader ->
                            val line = reader.readLine()
                            if (!line.isNullOrBlank()) {
                                return line.trim().uppercase()
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // A failure on one interface is logged, and the next one is tried.
                    Timber.e(ex, "Error reading $iface sysfs")
                }
            }

        } catch (e: Exception) {
            Timber.e(e, "Connectivity check failed")
        }
        return MAC_ADDRESS_INTERFACE_MASK
    }


    private fun getMacAddressFromNetworkInterface(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                // Only wlan0 is considered, matched case-insensitively. Any other interface is
                // ignored.
                if (intf.name.equals("wlan0", ignoreCase = true)) {
                    // A null hardware address skips the interface, which leaves the placeholder as
                    // the result.
                    val mac = intf.hardwareAddress ?: continue
                    if (intf.isLoopback || mac.isEmpty()) continue
                    val buf = StringBuilder()
                    // Each byte becomes two uppercase hex digits plus a colon; bytes 0x0A, -1 give
                    // "0A:FF:". The trailing colon is removed below.
                    for (aMac in mac) buf.append(String.format("%02X:", aMac))
                    if (buf.isNotEmpty()) buf.deleteCharAt(buf.length - 1)
                    return buf.toString()
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Error getting MAC address")
        }
        return MAC_ADDRESS_INTERFACE_MASK
    }

    /**
     * Retrieves the WiFi signal strength as a percentage (0-100).
     *
     * @return Signal strength percentage, or 0 if not connected.
     */
    fun getWifiSignalStrength(): Int {
        val networkInfo = getActiveNetworkInfo()
        // With no active or connected network, the result is 0 whatever the network type.
        if (networkInfo == null || !networkInfo.isConnected) {
            return 0
        }

        return when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> {
                val wifiInfo = getWifiInfo()
                if (wifiInfo != null) {
                    val rssi = wifiInfo.rssi
                    // API 30+ maps RSSI linearly. Older versions use calculateSignalLevel with 100
                    // levels, which returns 0 to 99, so 100 is never reached there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        calculateSignalPercentage(rssi)
                    } else {
                        WifiManager.calculateSignalLevel(rssi, 100)
                    }
                } else {
                    0
                }
            }

            // Ethernet always counts as full strength.
            ConnectivityManager.TYPE_ETHERNET -> 100
            else -> 0
        }
    }

    /**
     * Calculates signal percentage range (scaled range)
     *
     * @param minRSSI Min RSSI (i.e., -100)
     * @param maxRSSI Max RSSI (i.e., -55)
     */
    fun calculateSignalPercentage(rssi: Int, minRSSI: Int = -100, maxRSSI: Int = -55): Int {
        val range = maxRSSI - minRSSI.toFloat()
        // A zero or inverted range would divide by zero or flip the scale. In that case only an
        // rssi at or above maxRSSI gives 100.
        if (range <= 0f) return if (rssi >= maxRSSI) 100 else 0
        return try {
            // With the defaults the range is 45. rssi -70 gives 30/45*100 = 66.7, truncated to 66.
            // -40 is clamped to 100 and -110 to 0.
            return ((rssi.toFloat() - minRSSI) / range * 100).coerceIn(0f, 100f).toInt()
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            0
        }
    }

    /**
     * Converts a Wi-Fi signal level (0-4) to a percentage (0-100).
     *
     * @param signalLevel The pre-calculated Wi-Fi signal level
     * @param maxLevel Maximum signal level (default is 4 for Android's 5-bar system)
     * @return The corresponding percentage (0-100)
     *
     *
     * Android's WifiManager typically provides signal levels from 0 to 4:
     * - 0: Poor signal
     * - 1: Fair signal
     * - 2: Good signal
     * - 3: Excellent signal
     * - 4: Outstanding signal
     *
     * If using actual RSSI values (dBm), you would need a different conversion method.
     * This function assumes 'signalLevel' is already in the 0-4 range.
     */
    fun convertSignalLevelToPercentage(signalLevel: Int, maxLevel: Int = 4): Int {
        // A non-positive maxLevel would divide by zero.
        if (maxLevel <= 0) {
            return 0
        }

        if (signalLevel <= 0) {
            return 0
        }

        val cappedSignalLevel = signalLevel.coerceAtMost(maxLevel)
        // Level 3 of 4 gives 75. Level 6 is capped to 4 and gives 100.
        return (cappedSignalLevel.toFloat() / maxLevel.toFloat() * 100).toInt()
    }


    /**
     * Retrieves the SSID of the connected WiFi network.
     *
     * @return The SSID as a string, or an empty string if not connected.
     */
    fun getSsid(): String {
        val cm = getConnectivityManager()
        return when (cm?.activeNetworkInfo?.type) {
            // Ethernet is reported with a fixed name, not a real SSID.
            ConnectivityManager.TYPE_ETHERNET -> "ether0"
            ConnectivityManager.TYPE_WIFI ->
                getWifiInfo()?.ssid.orEmpty().removeSurrounding("\"")
            else -> ""
        }
    }

    /**
     * Gets information about the currently active network.
     *
     * @return The active NetworkInfo, or null if not connected.
     */
    fun getActiveNetworkInfo(): NetworkInfo? {
        val connectivityManager = getConnectivityManager()
        return connectivityManager?.activeNetworkInfo
    }

    /**
     * Retrieves the available storage space on the data partition in megabytes.
     *
     * @return The available storage space in MB.
     */
    fun getDeviceAvailableStorage(): Long {
        val path = Environment.getDataDirectory().path
        val stat = StatFs(path)

        // Integer division, so any remainder below one unit is dropped.
        return stat.availableBytes / Utils.MEGABYTES_FACTOR
    }

    /**
     * Retrieves the total storage space of the data partition in megabytes.
     *
     * @return The total storage space in MB.
     */
    fun getDeviceTotalMemory(): Long {
        val path = Environment.getDataDirectory().path
        val stat = StatFs(path)

        // This is the data partition's size, not RAM.
        return stat.totalBytes / Utils.MEGABYTES_FACTOR
    }

    /**
     * Gets the ConnectivityManager instance.
     *
     * @return ConnectivityManager instance, or null if unavailable.
     */
    private fun getConnectivityManager(): ConnectivityManager? {
        return try {
            val context = iSMedia.instance.applicationContext
            // as? yields null instead of throwing if the service is missing or of another type.
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            null
        }
    }

    /**
     * Gets the WifiManager instance.
     *
     * @return WifiManager instance, or null if unavailable.
     */
    private fun getWifiManager(): WifiManager? {
        return try {
            val context = iSMedia.instance.applicationContext
            context?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            null
        }
    }

    /**
     * Gets information about the current WiFi connection.
     *
     * @return WifiInfo instance, or null if unavailable.
     */
    private fun getWifiInfo(): WifiInfo? {
        val wifiManager = getWifiManager()
        return wifiManager?.connectionInfo
    }

}

@file:JvmName("InfoKt")

package pt.iservices.ismedia.ws.model

import pt.iservices.ismedia.helpers.device.DeviceInfo
import timber.log.Timber

/**
 * May return the Android id instead of a MAC address, so the result is not always MAC-formatted.
 */
val machineIdentifier: String
        get() {
        val macAddress = DeviceInfo.getMacAddress()
        // Fall back to the Android id when no real MAC address is available
        return if (macAddress.isEmpty() || macAddress.trim() == "02:00:00:00:00:00") {
                DeviceInfo.getAndroidId()
        } else {
                macAddress
        }
}

/**
 * Always returns the same fixed value and logs it on every read.
 */
val DEBUG_MAC_ADDRESS: String
        get() {
                val mac = "02005e005301"
                Timber.d("MAC-ADDRESS: ${mac}")
                return mac
        }

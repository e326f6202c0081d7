/*
 * Holds the machine configuration returned by the server, parsed by Gson into mode flags,
 * orientation data and a product type kept as raw text. productType maps that text to the
 * ProductType enum case-insensitively, falling back to UNKNOWN for null, empty, unrecognized or
 * failing input. isProductTypeSupported is true for any other result.
 */
package pt.iservices.ismedia.ws.model

import com.google.gson.annotations.SerializedName
import timber.log.Timber

/**
 * orientation and orientationChangedAt have no defaults, so Kotlin callers must pass them.
 * safeMode is the only flag here defaulting to true.
 */
class MachineInfo(
        @SerializedName("machineId")
        val machineId: String? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("identifier")
        val identifier: String? = null,
        @SerializedName("showWebVersion")
        var showWebVersion: Boolean? = false,
        @SerializedName("debugMode")
        var debugMode: Boolean? = false,
        @SerializedName("safeMode")
        var safeMode: Boolean? = true,
        @SerializedName("portraitMode")
        var portraitMode: Boolean? = false,
        @SerializedName("productType")
        val productTypeKey: String? = ProductType.UNKNOWN.toString(),
        @SerializedName("fastMode")
        var fastMode: Boolean? = false,
        @SerializedName("remainingFastMode")
        val remainingFastMode: Long? = 0L,
        @SerializedName("orientation")
        val orientation: String?,
        @SerializedName("orientationChangedAt")
        val orientationChangedAt: Long?
) {

        enum class ProductType {
                CHARGING_STATION,
                ISMEDIA_PLAYER,
                UNKNOWN
        }

        val productType : ProductType
                get() {
                        return try {
                                // A null or empty key goes straight to UNKNOWN without searching
                                // the enum.
                                if ((productTypeKey ?: "").isEmpty()) {
                                        ProductType.UNKNOWN
                                } else {
                                        // Matches ignore case, so "charging_station" gives
                                        // CHARGING_STATION, while a name not in the enum, such as
                                        // "kiosk", gives UNKNOWN.
                                        ProductType.values().find { it.name.equals(productTypeKey, true) } ?: ProductType.UNKNOWN
                                }
                        } catch (e: Exception) {
                                Timber.e(e, e.localizedMessage)
                                ProductType.UNKNOWN
                        }
                }

        /**
         * Because UNKNOWN also covers unparsable input, this is false whenever the server's
         * product type is missing or unrecognized.
         */
        val isProductTypeSupported: Boolean
                get() = productType != ProductType.UNKNOWN

}

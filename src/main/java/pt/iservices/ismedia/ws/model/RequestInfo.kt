/*
 * Bundles device details for a request, taken from the app singleton and Utils.
 */
package pt.iservices.ismedia.ws.model

import androidx.annotation.Keep

import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.iSMedia

/**
 * Each default is read anew whenever an instance is built.
 */
@Keep
class RequestInfo(
    val requestInfo: Info = Info(),
    val latestUpdate: Long = iSMedia.getInstance().serverTime,
    val isDeviceRooted: Boolean = iSMedia.getInstance().isRooted(),
    val screenSize: String = "${Utils.getScreenWidth()}x${Utils.getScreenHeight()}",
)

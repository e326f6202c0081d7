/*
 * Creates service proxies for the player endpoints, either on the application's configured API URL
 * or on a given URL. It also builds the header map sent with each request.
 */
package pt.iservices.ismedia.ws

import android.os.Build
import pt.iservices.ismedia.helpers.Utils
import pt.iservices.ismedia.iSMedia

object ApiUtils {
    fun get(): ApiRetrofitCalls {
        return ApiClient.getApiService(ApiRetrofitCalls::class.java, iSMedia.getInstance().apiUrl)
    }

    fun get(url: String): ApiRetrofitCalls {
        return ApiClient.getApiService(ApiRetrofitCalls::class.java, url)
    }

    /**
     * The map is rebuilt on each call from the current locale in lowercase, the kernel version,
     * the SDK level and the build model and product. It is returned as a read-only copy.
     */
    fun getHeaders(headers: Map<String, String> = mapOf()): Map<String, String> {
        val kernelVersion = Utils.getKernelVersion()

        val headerToSend: MutableMap<String, String> = HashMap()
        headerToSend["Language"] = iSMedia.getInstance().appLocale.lowercase()
        headerToSend["Content-type"] = "application/json"
        headerToSend["OS-Version"] = kernelVersion.toString()
        headerToSend["Device"] = Build.VERSION.SDK_INT.toString()
        headerToSend["Model"] = Build.MODEL
        headerToSend["Product"] = Build.PRODUCT
        headerToSend["APP-Version"] = "1.7.13_v85"

        return headerToSend.toMap()
    }
}

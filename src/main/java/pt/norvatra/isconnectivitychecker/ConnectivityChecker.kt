/*
 * Decides whether the device is online in two stages: ConnectivityManager must report a connected
 * active network, and then a HEAD request to baseUrl must return a 2xx status. The constructor
 * normalizes baseUrl through checkApiUrl before any check can run. checkConnection performs the
 * whole check on the caller's thread and reports through an optional callback.
 * asyncCheckConnection turns that callback into a suspend result, while the lock and the
 * isChecking flag are the state shared across calls.
 */
package pt.norvatra.isconnectivitychecker

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.URLUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request

class ConnectivityChecker(
    context: Context,
    baseUrl: String = "https://www.google.com",
) {
    private var isChecking = false

    private var connMgr: ConnectivityManager? = null

    /**
     * Public and mutable; values assigned after construction do not pass through checkApiUrl.
     */
    var baseUrl: String = baseUrl

    init {
        // The safe cast yields null rather than throwing, and checkConnection then reports false.
        connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        checkApiUrl(this.baseUrl)
    }

    // Forces https for http URLs and falls back to the default URL for anything else
    private fun checkApiUrl(baseUrl: String) {
        if (URLUtil.isNetworkUrl(baseUrl)) {
            if (URLUtil.isHttpUrl(baseUrl)) {
                // Only the first scheme prefix is rewritten, matched case-insensitively; https
                // URLs are kept as given.
                this.baseUrl = baseUrl.replaceFirst("http://", "https://", ignoreCase = true)
            }
        } else {
            this.baseUrl = "https://www.google.com"
        }
    }

    /**
     * Does not switch threads: the HTTP request runs on the calling coroutine's thread, which
     * resumes with the callback's value.
     */
    suspend fun asyncCheckConnection(): Boolean = suspendCoroutine { cont ->
        checkConnection {
            cont.resume(it)
        }
    }

    // Calls are serialized: a call made while a check is running waits for it, then runs its own
    // check and invokes onConnected.
    @Synchronized
    fun checkConnection(onConnected: ((Boolean) -> Unit)? = null) {

        if (isChecking) return
        isChecking = true

        if (null == connMgr) {
            onConnected?.invoke(false)
            isChecking = false
            return
        } else {
            val activeNetworkInfo = connMgr!!.activeNetworkInfo

            // The HTTP probe runs only for a connected network; otherwise the result is false
            // without any network traffic.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                onConnected?.invoke(isServerReachable())
                isChecking = false
            } else {
                onConnected?.invoke(false)
                isChecking = false
                return
            }
        }
    }

    private fun isServerReachable(serverUrl: String = baseUrl): Boolean {
        var urlConnection: HttpURLConnection? = null
        return try {
            urlConnection = URL(serverUrl).openConnection() as HttpURLConnection
            // Both timeouts are 3000 ms, so a silent host fails in about 3 s per phase.
            urlConnection.connectTimeout = 3000
            urlConnection.readTimeout = 3000
            urlConnection.requestMethod = "HEAD"
            urlConnection.connect()
            val responseCode = urlConnection.responseCode
            // Only 2xx counts as reachable, so a 404 gives false; any IOException, timeouts
            // included, also gives false.
            responseCode in 200..299
        } catch (e: IOException) {
            false
        } finally {
            // Runs on every path, so the connection is released even after a failure.
            urlConnection?.disconnect()
        }
    }

    private fun okHttpPing(): Boolean {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(baseUrl)
                .method("get".uppercase(), null)
                .build()

            val response = client.newCall(request).execute()

            response.use { it.isSuccessful }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


}

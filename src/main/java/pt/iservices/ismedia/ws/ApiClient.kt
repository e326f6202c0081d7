/*
 * Lazily builds one shared OkHttp client and hands out Retrofit instances and service proxies
 * bound to it for any base URL. The client has a 5 MB disk cache under the app cache directory, a
 * dispatcher capped at 10 concurrent requests and 4 per host, 10-second timeouts, and no automatic
 * retry on connection failure. clearCache and cancelAllRequests act on that same client, so
 * calling either one also forces it to be created. Every Retrofit built here shares the client and
 * one Gson converter.
 */
package pt.iservices.ismedia.ws

import android.content.Context
import android.os.Build
import com.google.gson.GsonBuilder
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import pt.iservices.ismedia.helpers.Tls12SocketFactory.Companion.enableTls12
import pt.iservices.ismedia.iSMedia
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

object ApiClient {

    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
    private val unsuccessfulResponseInterceptor = Interceptor { chain ->
        chain.proceed(chain.request())
    }

    private val gsonConverterFactory: GsonConverterFactory by lazy {
        val gson = GsonBuilder().create()
        GsonConverterFactory.create(gson)
    }

    private val okHttpClient: OkHttpClient by lazy {
        // The application context is read the first time okHttpClient is touched, so the
        // application instance must already exist by then.
        val context = iSMedia.getInstance().applicationContext
        // Set up the dispatcher with limits on concurrent connections.
        val dispatcher = Dispatcher().apply {
            maxRequests = 10         // Overall maximum number of requests.
            maxRequestsPerHost = 4    // Limit number of simultaneous requests per host.
        }
        OkHttpClient.Builder()
            .cache(getCache(context))
            .apply {
                // Only on API levels below 21 is the builder passed through enableTls12, before
                // the remaining settings are applied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    enableTls12()
                }
            }
            .followSslRedirects(true)
            .followRedirects(true)
            .retryOnConnectionFailure(false)
            .dispatcher(dispatcher)
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    @Suppress("unused")
    private fun getCache(context: Context): Cache? {
        // Responses are cached in an "HttpCache" subfolder of the app's cache directory.
        val cacheDir = File(context.cacheDir, "HttpCache")
        // If creating the cache throws, the error is logged and null is returned, so the client is
        // built with no cache at all.
        return try {
            // Set a 5 MB cache size
            Cache(cacheDir, 5L * 1024L * 1024L)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            null
        }
    }

    /**
     * Clears the HTTP cache associated with the current OkHttpClient.
     */
    fun clearCache() {
        try {
            // The safe call covers the case where getCache returned null; clearCache then does
            // nothing beyond logging.
            okHttpClient.cache()?.evictAll()
            Timber.d("HTTP cache cleared successfully.")
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * Cancels all pending HTTP requests.
     */
    fun cancelAllRequests() {
        try {
            // The dispatcher is shared by every Retrofit instance built here, so this cancels
            // queued and running calls for all services and base URLs at once.
            okHttpClient.dispatcher().cancelAll()
            Timber.d("All HTTP requests cancelled.")
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
        }
    }

    /**
     * A new Retrofit is built on each call, but the client and the converter are shared. Retrofit
     * rejects a base URL that does not end in "/".
     */
    fun getRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(gsonConverterFactory)
            .build()
    }

    fun <T : Any> getApiService(serviceClass: Class<T>, baseUrl: String): T {
        return getRetrofit(baseUrl).create(serviceClass)
    }
}

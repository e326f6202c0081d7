/*
 * Adds TLS 1.2 to the sockets opened on devices below API 22 by wrapping the platform SSL socket
 * factory. Two extension functions build an SSLContext for TLS 1.2, wrap its factory in this class
 * and install it into an OkHttp builder or an HttpsURLConnection. The TrustManager comes from the
 * system default store. It is created once and shared by both paths. Any failure is swallowed, so
 * the receiver is returned unchanged. On newer devices nothing is touched.
 */
package pt.norvatra.downloadmanager

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    companion object {
        /**
         * The lazy property is first read inside the try blocks below, so a failure here (for
         * example, when first finds no X509TrustManager) is caught there.
         */
        private val trustManager: X509TrustManager by lazy {
            TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            ).apply {
                // The cast selects the KeyStore overload of init, and a null KeyStore loads the
                // platform default CA certificates.
                init(null as KeyStore?)
            }.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        @JvmStatic
        fun OkHttpClient.Builder.enableTls12(): OkHttpClient.Builder {
            // The wrapper is installed only below LOLLIPOP_MR1. At that level and above, the
            // client keeps its own socket factory.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    SSLContext.getInstance(TlsVersion.TLS_1_2.javaName()).apply {
                        // The key managers are null, so no client certificate is offered. The
                        // random source is null, so the default one is used.
                        init(null, arrayOf<TrustManager>(trustManager), null)
                    }.socketFactory.let { sslFactory ->
                        this@enableTls12.sslSocketFactory(Tls12SocketFactory(sslFactory), trustManager)
                    }
                } catch (e: Exception) {
                    // Ignore - best effort
                }
            }
            return this
        }

        @JvmStatic
        fun HttpsURLConnection.enableTls12(): HttpsURLConnection {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    SSLContext.getInstance(TlsVersion.TLS_1_2.javaName()).apply {
                        init(null, arrayOf<TrustManager>(trustManager), null)
                    }.socketFactory.let {
                        // HttpsURLConnection takes only the factory, and the context already holds
                        // the trust manager.
                        this@enableTls12.sslSocketFactory = Tls12SocketFactory(it)
                    }
                } catch (e: Exception) {
                    // Ignore - best effort
                }
            }
            return this
        }
    }

    override fun getDefaultCipherSuites(): Array<String> {
        // Cipher suites pass through from the delegate, so only the protocol list changes.
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, host, port, autoClose)
        // Each createSocket overload calls the delegate with the same arguments and then sends the
        // result through patchForTls12.
        return patchForTls12(socket)
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return patchForTls12(socket)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        return patchForTls12(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return patchForTls12(socket)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return patchForTls12(socket)
    }

    private fun patchForTls12(socket: Socket): Socket {
        (socket as? SSLSocket)?.apply {
            // TLS 1.2 is appended to the protocols already enabled, so [TLSv1] becomes [TLSv1,
            // TLSv1.2]. A socket that is not an SSLSocket is returned untouched.
            enabledProtocols = enabledProtocols.plus(TlsVersion.TLS_1_2.javaName())
        }
        return socket
    }
}

/*
 * Wraps an SSLSocketFactory so that every socket it creates has TLS 1.2 added to its enabled
 * protocols, and offers extension functions that install such a factory on OkHttp builders and
 * HttpsURLConnection. The extensions act only below API 22; on newer devices they return the
 * receiver unchanged. Each extension builds a TLSv1.2 SSLContext backed by the shared platform
 * trust manager and wraps that context's factory in this class. Any failure during setup is
 * swallowed, so the caller keeps the default factory.
 */
package pt.iservices.ismedia.helpers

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

class Tls12SocketFactory(
    private val delegate: SSLSocketFactory,
) : SSLSocketFactory() {

    companion object {

        /**
         * Initialising with a null KeyStore makes the factory use the platform's default trust
         * store; the first X509TrustManager it returns is built once and shared by both
         * extensions, and any exception it throws surfaces inside their try blocks.
         */
        private val trustManager: X509TrustManager by lazy {
            TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .first { it is X509TrustManager } as X509TrustManager
        }

        @JvmStatic
        fun OkHttpClient.Builder.enableTls12(): OkHttpClient.Builder {
            // LOLLIPOP_MR1 is API 22, so only devices on API 21 or lower are changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

                    val sslSocketFactory = sslContext.socketFactory
                    // OkHttp takes the trust manager alongside the factory, so the same instance
                    // that initialised the context is passed here.
                    this.sslSocketFactory(Tls12SocketFactory(sslSocketFactory), trustManager)
                } catch (exception: Exception) {
                }
            }

            return this
        }

        @JvmStatic
        fun HttpsURLConnection.enableTls12(): HttpsURLConnection {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

                    val sslSocketFactory = sslContext.socketFactory
                    // HttpsURLConnection takes only the factory; the trust manager is carried
                    // inside the SSLContext.
                    this.sslSocketFactory = Tls12SocketFactory(sslSocketFactory)
                } catch (exception: Exception) {
                }
            }

            return this
        }
    }

    // Adds TLS 1.2 to the protocols enabled on SSL sockets.
    private fun patchForTls12(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // The name is appended to the existing list, e.g. ["TLSv1"] becomes ["TLSv1",
            // "TLSv1.2"]. Protocols that were already enabled stay enabled.
            val protocols = socket.enabledProtocols + TlsVersion.TLS_1_2.javaName()
            socket.enabledProtocols = protocols
        }

        return socket
    }

    /**
     * Cipher suite queries pass straight to the delegate; only protocol selection differs.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    /**
     * Layers TLS over an already connected socket, as proxies and tunnels do, then patches the
     * result.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, host, port, autoClose)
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
}

/*
 * Builds TLS material for the MQTT client from raw Android resources. An X.509 CA certificate
 * becomes a one-entry trust store behind a TrustManagerFactory, and an optional PKCS#12 client
 * keystore feeds a KeyManagerFactory for mutual TLS. Results come back either as a TlsConfig pair
 * of factories or as a ready SSLContext. The pinnedSha256 overload swaps in a factory whose trust
 * manager first runs the CA check and then compares the SHA-256 of the server's leaf certificate
 * with the pin. Each builder catches any exception and returns null.
 */
package pt.iservices.ismedia.helpers.mqtt

import android.content.Context
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.ManagerFactoryParameters
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.TrustManagerFactorySpi
import javax.net.ssl.X509TrustManager

object TlsUtil {
    /**
     * keyManagerFactory stays null unless both a client PKCS#12 resource and its password were
     * supplied.
     */
    data class TlsConfig(
        val trustManagerFactory: TrustManagerFactory,
        val keyManagerFactory: KeyManagerFactory? = null
    )

    /**
     * Cria TlsConfig.
     *
     * caResId: Int -> recurso raw de CA
     * clientP12ResId: Int? -> recurso raw de keystore p12
     * clientP12Password: CharArray? -> senha do p12
     */
    fun createTlsConfig(
        context: Context,
        caResId: Int,
        clientP12ResId: Int? = null,
        clientP12Password: CharArray? = null
    ): TlsConfig? = try {
        // 1) Carrega CA
        val caCert: Certificate = context.resources.openRawResource(caResId).use { caInput ->
            CertificateFactory.getInstance("X.509").generateCertificate(caInput)
        }

        // 2) Trust store com a CA
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with a null stream creates an empty in-memory store; setCertificateEntry
            // fails on a KeyStore that was never loaded.
            load(null, null)
            setCertificateEntry("ca", caCert)
        }

        /**
         * Initialised with only the "ca" entry, so server chains are accepted only when they lead
         * to that one CA, not to the system roots.
         */
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(trustStore)
        }

        // 3) Key manager (opcional - mTLS)
        val kmf = if (clientP12ResId != null && clientP12Password != null) {
            // The same password opens the PKCS#12 file and unlocks its private key, so both must
            // match.
            val p12 = KeyStore.getInstance("PKCS12")
            context.resources.openRawResource(clientP12ResId).use { p12Input ->
                p12.load(p12Input, clientP12Password)
            }

            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(p12, clientP12Password)
            }
        } else {
            null
        }

        TlsConfig(trustManagerFactory = tmf, keyManagerFactory = kmf)
    } catch (_: Exception) {
        // A missing raw resource, a malformed certificate or a wrong p12 password all surface only
        // as a null result.
        null
    }
    /**
     * Every argument is optional here; with caResId null the factory is initialised with a null
     * KeyStore and so uses the platform's default trusted roots.
     */
    fun createTlsConfig(
        context: Context,
        caResId: Int? = null,
        clientP12ResId: Int? = null,
        clientP12Password: CharArray? = null,
        pinnedSha256: String? = null
    ): TlsConfig? = try {
        // 1) Carrega CA (opcional)
        val trustStore: KeyStore? = caResId?.let { caId ->
            val caCert: Certificate = context.resources.openRawResource(caId).use { caInput ->
                CertificateFactory.getInstance("X.509").generateCertificate(caInput)
            }

            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("ca", caCert)
            }
        }

        // 2) TrustManagerFactory baseado na CA (se houver)
        var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(trustStore)
        }

        // 3) Se tiver PIN configurado, registra cert pinning via TrustManagerFactorySpi + Provider
        if (pinnedSha256 != null) {
            // The pinning manager wraps the first X509TrustManager from the CA-based factory, so
            // normal chain validation still runs before the pin check.
            val baseTm = tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?: throw IllegalStateException("No X509TrustManager found")

            // Both init calls are ignored and a new PinningTrustManager is always returned, so
            // initialising the returned factory cannot replace the pinning manager.
            val spi = object : TrustManagerFactorySpi() {
                override fun engineInit(ks: KeyStore?) { /* no-op */ }
                override fun engineInit(spec: ManagerFactoryParameters?) { /* no-op */ }

                override fun engineGetTrustManagers(): Array<TrustManager> =
                    arrayOf(PinningTrustManager(pinnedSha256, baseTm))
            }

            val provider = PinningProvider(pinnedSha256, baseTm)
            // Adds the provider to the process-wide security provider list; the factory built next
            // uses spi directly and names this provider with the algorithm "Pinning".
            Security.addProvider(provider)

            // Cria TrustManagerFactory usando o provider customizado
            tmf = object : TrustManagerFactory(spi, provider, "Pinning") {}
        }

        // 4) Key manager (opcional - mTLS)
        val kmf = if (clientP12ResId != null && clientP12Password != null) {
            val p12 = KeyStore.getInstance("PKCS12")
            context.resources.openRawResource(clientP12ResId).use { p12Input ->
                p12.load(p12Input, clientP12Password)
            }

            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(p12, clientP12Password)
            }
        } else {
            null
        }

        TlsConfig(trustManagerFactory = tmf, keyManagerFactory = kmf)
    } catch (_: Exception) {
        // This also catches the IllegalStateException thrown when no X509TrustManager exists, so
        // that case also yields null.
        null
    }

    /**
     * Cria SSLContext "TLS" com a CA e, opcionalmente, o keystore p12 do cliente.
     */
    fun createSslContext(
        context: Context,
        caResId: Int,
        clientP12ResId: Int? = null,
        clientP12Password: CharArray? = null
    ): SSLContext? = try {
        // 1) Carrega CA
        val caCert: Certificate = context.resources.openRawResource(caResId).use { caInput ->
            CertificateFactory.getInstance("X.509").generateCertificate(caInput)
        }

        // 2) Trust store com a CA
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", caCert)
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(trustStore)
        }

        // 3) Key manager (opcional - mTLS)
        val kmf = if (clientP12ResId != null && clientP12Password != null) {
            val p12 = KeyStore.getInstance("PKCS12")
            context.resources.openRawResource(clientP12ResId).use { p12Input ->
                p12.load(p12Input, clientP12Password)
            }

            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(p12, clientP12Password)
            }
        } else {
            null
        }

        // A null key manager array means no client certificate is offered; the null SecureRandom
        // lets the provider use its default source.
        SSLContext.getInstance("TLS").apply {
            init(kmf?.keyManagers, tmf.trustManagers, null)
        }
    } catch (_: Exception) {
        null
    }

    // --- Provider que injeta o TrustManagerFactory "Pinning" ---
    class PinningProvider(
        private val pinnedSha256: String,
        private val originalTrustManager: X509TrustManager
    ) : Provider("PinningProvider", 1.0, "Pinning TrustManager provider") {
        init {
            // Maps the algorithm name "TrustManagerFactory.Pinning" to the PinningTrustManager
            // class name in this provider's property table.
            put("TrustManagerFactory.Pinning", PinningTrustManager::class.java.name)
        }

        fun getSpi(): PinningTrustManager = PinningTrustManager(
            expectedSha256 = pinnedSha256,
            delegate = originalTrustManager
        )
    }

    // --- Implementação da pinning ---
    class PinningTrustManager(
        private val expectedSha256: String,
        private val delegate: X509TrustManager
    ) : X509TrustManager {

        /**
         * Client chains are checked only by the delegate; the pin applies to server chains alone.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            delegate.checkClientTrusted(chain, authType)
        }

        /**
         * The delegate runs first, so an untrusted chain fails on CA validation before any
         * hashing, and a trusted chain still fails if its leaf hash differs from expectedSha256.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // 1) valida normalmente com a CA
            delegate.checkServerTrusted(chain, authType)

            // 2) agora checa o pin no primeiro cert da cadeia
            val serverCert = chain?.firstOrNull()
                ?: throw javax.security.cert.CertificateException("Empty server cert chain")

            val md = MessageDigest.getInstance("SHA-256")
            // Hashes the full DER encoding of the leaf certificate, not only its public key, into
            // lowercase hex: 0x0a gives "0a" and the byte -1 gives "ff", so 32 digest bytes give
            // 64 characters.
            val actualSha256 = md.digest(serverCert.encoded).joinToString(separator = "") { b ->
                "%02x".format(b)
            }

            // The comparison ignores case, so an uppercase hex pin still matches; any other
            // format, such as colon-separated bytes, never matches.
            if (!actualSha256.equals(expectedSha256, ignoreCase = true)) {
                throw javax.security.cert.CertificateException(
                    "Server cert pinning failed!\nExpected=$expectedSha256\nGot=$actualSha256"
                )
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> =
            delegate.acceptedIssuers
    }
}

package pt.iservices.ismedia.testsupport

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * A server on this machine for tests: HTTPS on 127.0.0.1:443 with the stand-in's certificate
 * (stubs/certs/server.p12, valid for media-api.example and www.google.com). The surefire argLine
 * points those fixed host names at 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and makes the JVM
 * trust stubs/certs/ca.pem (-Djavax.net.ssl.trustStore), so the app's own ApiClient and
 * ConnectivityChecker reach it unchanged.
 *
 * Usage (one server per test, stop it in @After or with `use`):
 * ```
 * private val server = LocalApiServer()
 * @Before fun up() { server.start() }
 * @After fun down() { server.stop() }
 *
 * server.on("player/get_configuration.php") { body -> """{"serverTime":1,"machineInfo":{...}}""" }
 * server.on("content/get_media.php", status = 500) { "" }           // error path
 * server.onBytes("/files/a.png", pngBytes)                           // a download (absolute path)
 * ... run the app's code ...
 * val req = server.awaitRequest("player/send_command_ack.php")      // waits up to 10 s
 * assertTrue(req.body.contains("\"commandResult\":\"EXECUTED\""))
 * server.requests                                                   // every request, in order
 * ```
 * A path without a leading "/" is relative to the app's API base [API_PATH]
 * (https://media-api.example/api/v3/ismedia/); a path with one is taken as is.
 * HEAD and GET on "/" (the connectivity probe, https://www.google.com) answer 204 unless the test
 * registers "/" itself or calls [probeReachable] with false. Unregistered paths answer 404.
 * Handlers run on the server's threads; a handler's String is sent as application/json, 200.
 * Needs port 443, so the tests run as root (or with the port allowed for unprivileged users); while
 * another test run or the stand-in (stubs/start.sh) holds the port, [start] waits for it (up to 3 minutes).
 */
class LocalApiServer : AutoCloseable {

    /** One request the server got: method, full path (no query), body as UTF-8, headers (lower-case names). */
    data class Request(val method: String, val path: String, val body: String, val headers: Map<String, String>)

    private class Route(val status: Int, val contentType: String, val answer: (String) -> ByteArray)

    private val routes = java.util.concurrent.ConcurrentHashMap<String, Route>()
    private val received = CopyOnWriteArrayList<Request>()
    private val lock = Object()
    private var server: HttpsServer? = null

    /** When false, the connectivity probe ("/") answers 503, as if there were no internet. */
    @Volatile
    var probeReachable: Boolean = true

    /** Every request received since [start], in arrival order. */
    val requests: List<Request> get() = received.toList()

    /** Answers POST/GET on [path] with the JSON [handler] makes from the request body. */
    fun on(path: String, status: Int = 200, handler: (body: String) -> String): LocalApiServer {
        routes[fullPath(path)] = Route(status, "application/json; charset=utf-8") { handler(it).toByteArray() }
        return this
    }

    /** Serves [bytes] on [path] (a file download). */
    fun onBytes(path: String, bytes: ByteArray, contentType: String = "application/octet-stream"): LocalApiServer {
        routes[fullPath(path)] = Route(200, contentType) { bytes }
        return this
    }

    /** Requests received on [path] (same path forms as [on]). */
    fun requestsTo(path: String): List<Request> = fullPath(path).let { p -> received.filter { it.path == p } }

    /** Waits until a request on [path] arrives (or one already has) and returns the first; fails after [timeoutMs]. */
    fun awaitRequest(path: String, timeoutMs: Long = 10_000): Request {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                requestsTo(path).firstOrNull()?.let { return it }
                val left = end - System.currentTimeMillis()
                if (left <= 0) throw AssertionError("no request on ${fullPath(path)} within $timeoutMs ms; got ${received.map { it.method + " " + it.path }}")
                lock.wait(left)
            }
        }
    }

    fun start(): LocalApiServer {
        val context = SSLContext.getInstance("TLS", "SunJSSE")
        val keyStore = KeyStore.getInstance("PKCS12")
        File(CERTS, "server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(keyStore, PASSWORD)
        context.init(kmf.keyManagers, null, null)
        val s = bindPort443()
        s.httpsConfigurator = HttpsConfigurator(context)
        s.executor = Executors.newCachedThreadPool()
        s.createContext("/") { exchange -> exchange.use { handle(it) } }
        s.start()
        server = s
        return this
    }

    /** Port 443 is one per machine: while another test run or the stand-in holds it, wait (up to 3 minutes). */
    private fun bindPort443(): HttpsServer {
        val end = System.currentTimeMillis() + 180_000
        while (true) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    fun stop() {
        server?.let { s ->
            s.stop(0)
            (s.executor as? java.util.concurrent.ExecutorService)?.let { it.shutdownNow(); it.awaitTermination(2, TimeUnit.SECONDS) }
        }
        server = null
    }

    override fun close() = stop()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        received.add(Request(exchange.requestMethod, path, body, headers))
        synchronized(lock) { lock.notifyAll() }

        val route = routes[path]
        if (route == null && path == "/") {
            exchange.sendResponseHeaders(if (probeReachable) 204 else 503, -1)
            return
        }
        if (route == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = try {
            route.answer(body)
        } catch (e: Throwable) {
            exchange.sendResponseHeaders(500, -1)
            throw e
        }
        exchange.responseHeaders.add("Content-Type", route.contentType)
        if (exchange.requestMethod == "HEAD" || bytes.isEmpty()) {
            exchange.sendResponseHeaders(route.status, -1)
        } else {
            exchange.sendResponseHeaders(route.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    companion object {
        /** Path part of the app's base URL (ISMedia API_URL + MID_POINT). */
        const val API_PATH = "/api/v3/ismedia/"
        /** The app's API base URL; resolves to this server under the surefire settings. */
        const val BASE_URL = "https://media-api.example/api/v3/ismedia/"
        private val PASSWORD = "changeit".toCharArray()
        private val CERTS: File = File(System.getProperty("user.dir"), "stubs/certs")

        fun fullPath(path: String): String = if (path.startsWith("/")) path else API_PATH + path
    }
}

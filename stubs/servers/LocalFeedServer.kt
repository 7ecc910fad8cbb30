// Stand-in for the public threat-intel feed hosts, outside servers that this machine can't reach.
// Compiled with the tests only. An HTTPS server on 127.0.0.1:443 that answers each GET with the
// file placed for that host and path, and 404 where none is. The feed host names reach it through
// the hosts file that surefire's -Djdk.net.hosts.file names; its certificate, made by keytool in
// the build, is trusted through -Djavax.net.ssl.trustStore.
package stubs.servers

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LocalFeedServer : Closeable {

    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(tlsContext())
        server.createContext("/") { exchange ->
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val body = files[host + exchange.requestURI.path]
            if (exchange.requestMethod != "GET" || body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    /** Serves [content] for https://[host][path]. */
    fun place(host: String, path: String, content: String) {
        files[host + path] = content.toByteArray()
    }

    override fun close() = server.stop(0)

    private fun tlsContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("feeds.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        // Under Robolectric, Conscrypt is the first provider; a SunJSSE server context would reset
        // every connection that its client sockets make.
        return SSLContext.getInstance("TLS", "Conscrypt").apply { init(keys.keyManagers, null, null) }
    }
}

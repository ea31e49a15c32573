// Stand-in for the licence server that OnlineLicence talks to (POST /activate-id, /refresh,
// /check), which can't be had here. It refuses every request as the server does for an account
// without a licence: HTTP 403 {"code":"no_licence"}. It never makes or accepts a key.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LicenceServerStandIn {
    private var server: HttpServer? = null

    /** The paths asked so far, in order. */
    val asked = CopyOnWriteArrayList<String>()

    /** Starts on a free local port; returns the base address to set as the licence.api property. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for (path in listOf("/activate-id", "/refresh", "/check")) {
            s.createContext(path) { ex ->
                asked += path
                ex.reply(403, """{"code":"no_licence"}""")
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }
}

/** Sends [body] (JSON unless told) with [status] and closes the exchange. */
internal fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

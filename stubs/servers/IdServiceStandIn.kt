// Stand-in for the ID service that IdSignIn signs in with, which can't be had here. It serves
// the sign-in form at /sign-in; sending it answers the app's address with a one-time code and the
// state, and its cancel link answers error=access_denied. POST /token trades a code it issued,
// once, for an identifier token and the account's name (the e-mail given); any other code is
// refused. Any e-mail and password sign in.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class IdServiceStandIn {
    private var server: HttpServer? = null

    // One-time code -> account name.
    private val codes = ConcurrentHashMap<String, String>()

    /** Starts on a free local port; returns the base address to set as the id.service property. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/sign-in") { ex ->
            if (ex.requestMethod == "POST") {
                val form = fields(ex.requestBody.bufferedReader().use { it.readText() })
                val code = UUID.randomUUID().toString()
                codes[code] = form["email"].orEmpty()
                ex.responseHeaders.add("Location", answer(form, "code=$code"))
                ex.reply(302, "")
            } else {
                val q = fields(ex.requestURI.rawQuery.orEmpty())
                ex.reply(200, formPage(q, answer(q, "error=access_denied")), "text/html")
            }
        }
        s.createContext("/token") { ex ->
            val code = JSONObject(ex.requestBody.bufferedReader().use { it.readText() }).optString("code")
            val name = codes.remove(code)
            if (name == null) {
                ex.reply(400, """{"error":"invalid_grant"}""")
            } else {
                ex.reply(200, JSONObject().put("id_token", "id-${UUID.randomUUID()}").put("name", name).toString())
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
    }

    private fun fields(encoded: String): Map<String, String> =
        encoded.split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun answer(q: Map<String, String>, what: String): String =
        "${q["redirect_uri"]}?$what&state=${URLEncoder.encode(q["state"].orEmpty(), "UTF-8")}"

    private fun formPage(q: Map<String, String>, cancel: String): String = """
        <!doctype html><html><body>
        <form method="post" action="/sign-in">
        <input type="hidden" name="redirect_uri" value="${q["redirect_uri"]}">
        <input type="hidden" name="state" value="${q["state"]}">
        <input type="email" name="email"> <input type="password" name="password">
        <button type="submit">Accedi</button>
        </form>
        <a href="${cancel.replace("&", "&amp;")}">Annulla</a>
        </body></html>
    """.trimIndent()
}

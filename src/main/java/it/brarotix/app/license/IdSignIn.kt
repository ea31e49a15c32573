package it.brarotix.app.license

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * One sign-in attempt with the ID account, as an authorization-code flow: the form runs on the ID
 * service's own pages (the app never sees the password), which send the browser to [ANSWER] with
 * a one-time code and this attempt's state; the code is then exchanged for the account's
 * identifier token and name.
 */
class IdSignIn {

    // Random per attempt, so an answer meant for another attempt is refused.
    private val state = UUID.randomUUID().toString()

    /** The form's start address: the service's sign-in page, told where to answer and the state. */
    val startAddress: String = Uri.parse("${service()}/sign-in").buildUpon()
        .appendQueryParameter("redirect_uri", ANSWER)
        .appendQueryParameter("state", state)
        .build().toString()

    sealed class Answer {
        data class Signed(val idToken: String, val name: String) : Answer()
        data object Cancelled : Answer()
        data class Problem(val why: Why) : Answer()
    }

    enum class Why { UNREACHABLE, COULD_NOT_FINISH }

    /** Reads the answer address: an answer of another attempt, or without a code, can't finish. */
    suspend fun arrived(address: String): Answer {
        val uri = Uri.parse(address)
        if (uri.getQueryParameter("state") != state) return Answer.Problem(Why.COULD_NOT_FINISH)
        if (uri.getQueryParameter("error") == CANCELLED) return Answer.Cancelled
        val code = uri.getQueryParameter("code") ?: return Answer.Problem(Why.COULD_NOT_FINISH)
        return exchange(code)
    }

    /** Trades the one-time code for the identifier token and the account's name. */
    private suspend fun exchange(code: String): Answer = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("${service()}/token").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("code", code).put("redirect_uri", ANSWER)
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) return@withContext Answer.Problem(Why.COULD_NOT_FINISH)
            val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            Answer.Signed(json.getString("id_token"), json.getString("name"))
        } catch (e: IOException) {
            Answer.Problem(Why.UNREACHABLE)
        } catch (e: JSONException) {
            Answer.Problem(Why.COULD_NOT_FINISH)
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        /** The ID service; the system property id.service points it elsewhere (a local stand-in). */
        const val SERVICE = "https://id.brivora.example"

        /** The app's answer address; the form client catches it, so it is never loaded. */
        const val ANSWER = "it.brarotix.app:/id-answer"

        // The error the service answers with when the person cancels the form.
        private const val CANCELLED = "access_denied"
        private const val TIMEOUT_MS = 15_000

        private fun service(): String = System.getProperty("id.service", SERVICE)

        fun isOurAnswer(address: String): Boolean = address.startsWith(ANSWER)

        /** The ID service's own pages (the form and its links) stay inside the WebView. */
        fun staysOnForm(address: String): Boolean = address.startsWith("${service()}/")
    }
}

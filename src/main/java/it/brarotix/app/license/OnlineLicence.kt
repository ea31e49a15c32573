package it.brarotix.app.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The online licence client for a signed-in user.
 *
 * The licence itself is a licence key, exactly as a manual one: it goes into
 * [LicenseManager.activate]. This class only talks to the licence server and
 * remembers the refresh token, the renewal date and when the last check-in happened.
 *
 * Endpoints: POST /activate-id, /refresh, /check.
 */
class OnlineLicence(context: Context, private val licenseManager: LicenseManager) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val signedInAs: String get() = prefs.getString(KEY_NAME, null) ?: ""

    /** Signed in means this device still holds a refresh token. */
    val isSignedIn: Boolean get() = !prefs.getString(KEY_TOKEN, null).isNullOrEmpty()

    /** The current licence status. Offline-safe. */
    fun status(): LicenseStatus {
        if (!isSignedIn) return LicenseStatus.None
        val offline = licenseManager.currentStatus()
        // After a stop the saved key is cleared, so the manager reports None;
        // the remembered date tells a stop apart from no licence.
        val stopped = prefs.getString(KEY_STOPPED_ON, null)
        // Only a missing key plus a saved stop date counts as stopped; an active key wins over an
        // old stop date.
        if (offline is LicenseStatus.None && stopped != null) {
            return LicenseStatus.Stopped(stopped)
        }
        return offline
    }

    /** The outcome of asking for a fresh licence for the signed-in person. */
    sealed class SignInResult {
        data class Ok(val status: LicenseStatus) : SignInResult()
        data class Failed(val problem: Problem) : SignInResult()
    }

    enum class Problem { NO_LICENCE, FULL, BAD_DEVICE, TOO_MANY, UNAVAILABLE, NETWORK, KEY_REJECTED, TOKEN }

    /**
     * Activates this device from an identity token, asking the server to start
     * a trial where it applies.
     */
    suspend fun activateWithId(idToken: String, name: String): SignInResult {
        val body = JSONObject()
            .put("app_key", APP_KEY)
            .put("device_code", licenseManager.deviceCode)
            .put("device_name", Build.MODEL?.take(60) ?: "Android")
            .put("id_token", idToken)
            .put("start_trial", true)

        val r = post("/activate-id", body)
        if (r.json == null || r.status != 200) return SignInResult.Failed(problemOf(r))

        // Verify the key before committing anything, so a bad key never half-logs us in.
        val key = r.json.optString("licence_key")
        val status = licenseManager.activate(key)
        if (status !is LicenseStatus.Active) return SignInResult.Failed(Problem.KEY_REJECTED)

        prefs.edit {
            putString(KEY_TOKEN, r.json.optString("refresh_token"))
            // optString yields "null" for a JSON null. Blank or "null" is stored as null, which
            // removes the saved renewal date.
            r.json.optString("renew_from").let { putString(KEY_RENEW_FROM, it.ifBlank { null }.takeUnless { v -> v == "null" }) }
            putString(KEY_NAME, name)
            putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            remove(KEY_STOPPED_ON)   // active again
        }
        return SignInResult.Ok(status)
    }

    /**
     * Only touches the network when a renewal or a check-in is due. Returns
     * false only on a network failure, true otherwise (also when not signed in).
     */
    suspend fun refreshIfDue(): Boolean {
        val refresh = prefs.getString(KEY_TOKEN, null) ?: return true

        // Renewal date reached: use the refresh endpoint.
        val renewFrom = prefs.getString(KEY_RENEW_FROM, null)
        // An unparsable renewal date maps to Long.MAX_VALUE, so it never makes a renewal due.
        // "Today" is the UTC epoch day of the current time.
        val renewDue = renewFrom != null && (epochDayOf(renewFrom) ?: Long.MAX_VALUE) <= System.currentTimeMillis() / 86_400_000L

        val status = licenseManager.currentStatus()
        val active = status is LicenseStatus.Active
        val activeMonthly = status is LicenseStatus.Active && status.tier != LicenseTier.TRIAL

        // Renew when due or when the key is not an active non-trial one.
        // Otherwise just a check-in, and only when one is due.
        val doRenew = renewDue || !activeMonthly

        val body = JSONObject()
            .put("app_key", APP_KEY)
            .put("device_code", licenseManager.deviceCode)
            .put("refresh_token", refresh)

        if (doRenew) {
            val r = post("/refresh", body)
            if (r.json != null && r.status == 200) {
                applyRefresh(r.json)
                return true
            }
            // An ended subscription on an active key goes on to a check-in.
            val code = r.json?.optString("code")
            if (code == "token_invalid") {
                signOut()
            }
            // A failed refresh falls through to the check-in only when the server says "ended" and
            // the current key is still active. Otherwise it returns, and only a network failure
            // reports false. A token_invalid answer therefore signs out and returns true.
            if (code != "ended" || !active) {
                return !r.network
            }
        } else if (!checkInDue()) {
            return true
        }

        val r = post("/check", body)
        if (r.json != null && r.status == 200) {
            // A new key is installed; otherwise an in-force answer marks the check fresh.
            if (r.json.has("licence_key")) applyRefresh(r.json) else if (r.json.optBoolean("in_force")) {
                prefs.edit {
                    putLong(KEY_CHECKED_AT, System.currentTimeMillis())
                    // A missing, infinite or non-positive interval keeps the stored one.
                    r.json.optDouble("check_every_hours", Double.NaN)
                        .takeIf { !it.isNaN() && !it.isInfinite() && it > 0 }
                        ?.let { putFloat(KEY_CHECK_EVERY_HOURS, it.toFloat()) }
                }
            }
            return true
        } else if (r.json?.optString("code") == "token_invalid") {
            signOut()
        } else if (r.json?.optString("code") == "stopped") {
            // Stopped: drop the key locally and remember when. The refresh token is kept.
            licenseManager.clear()
            // Stored as a UTC calendar date, the same form isoToday always produces.
            prefs.edit { putString(KEY_STOPPED_ON, isoToday()) }
        }
        return !r.network
    }

    /** True when a check-in is due, per the interval the server sent. */
    private fun checkInDue(nowMs: Long = System.currentTimeMillis()): Boolean {
        // Whatever the server sent, the interval is held between 1 hour and 1 week.
        val hours = prefs.getFloat(KEY_CHECK_EVERY_HOURS, CHECK_EVERY_HOURS)
            .toDouble().coerceIn(1.0, 168.0)
        val checkedAt = prefs.getLong(KEY_CHECKED_AT, 0L)
        if (checkedAt <= 0L) return true
        // A stored time in the future would otherwise postpone the check-in until the clock
        // catches up.
        if (checkedAt > nowMs) return true     // clock skew, check anyway
        return nowMs - checkedAt >= (hours * 3_600_000).toLong()
    }

    /** Installs the new key and, if it is active, keeps renew_from and marks the check fresh. */
    private fun applyRefresh(json: JSONObject) {
        val newKey = json.optString("licence_key")
        // A rejected new key leaves the saved renewal date, check time and stop date untouched.
        if (licenseManager.activate(newKey) !is LicenseStatus.Active) return
        prefs.edit {
            json.optString("renew_from").let {
                putString(KEY_RENEW_FROM, it.ifBlank { null }.takeUnless { v -> v == "null" })
            }
            putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            remove(KEY_STOPPED_ON)   // renewed: they are on again
        }
    }

    private fun isoToday(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    fun signOut() {
        licenseManager.clear()
        // Clears every saved value, the refresh token too, so isSignedIn turns false.
        prefs.edit { clear() }
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private class Answer(val status: Int, val json: JSONObject?, val network: Boolean)

    private fun problemOf(r: Answer): Problem {
        if (r.network) return Problem.NETWORK
        return when (r.json?.optString("code")) {
            "no_licence" -> Problem.NO_LICENCE
            "full" -> Problem.FULL
            "bad_device" -> Problem.BAD_DEVICE
            "too_many" -> Problem.TOO_MANY
            "token_invalid" -> Problem.TOKEN
            else -> Problem.UNAVAILABLE
        }
    }

    private suspend fun post(path: String, body: JSONObject): Answer = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("${System.getProperty("licence.api", API)}$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // errorStream can be null; it then becomes an empty body whose JSON parse fails.
            val text = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = text?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // A body that is not JSON gives a null json with network false, so callers treat it as
            // a server answer, not a network failure.
            Answer(status, runCatching { JSONObject(raw) }.getOrNull(), false)
        } catch (e: IOException) {
            // Status 0 with network true marks an I/O failure, which problemOf maps to NETWORK.
            Answer(0, null, true)
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        // The system property licence.api points it elsewhere (a local stand-in).
        const val API = "https://licensing.example/api/licence"
        private const val APP_KEY = "callerid"
        private const val TIMEOUT_MS = 15_000

        // Default check-in interval; overwritten by the value the server sends.
        private const val CHECK_EVERY_HOURS = 6f

        private const val PREFS = "license_online"
        private const val KEY_TOKEN = "refreshToken"
        private const val KEY_RENEW_FROM = "renewFrom"
        private const val KEY_CHECK_EVERY_HOURS = "checkEveryHours"
        private const val KEY_NAME = "signedInAs"
        private const val KEY_CHECKED_AT = "checkedAt"
        private const val KEY_STOPPED_ON = "stoppedOn"

        /**
         * Converts a yyyy-MM-dd date to days since 1970-01-01; the input must match that exact
         * form or null is returned. Example: "1970-01-01" gives 0 and "1970-03-01" gives 59.
         */
        fun epochDayOf(iso: String): Long? {
            val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(iso) ?: return null
            val y = m.groupValues[1].toLong(); val mo = m.groupValues[2].toLong(); val d = m.groupValues[3].toLong()
            // Counts the year from March, so February falls last and its leap day needs no special
            // case.
            val yy = if (mo <= 2) y - 1 else y
            val era = (if (yy >= 0) yy else yy - 399) / 400
            val yoe = yy - era * 400
            val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146097 + doe - 719468
        }
    }
}

/*
 * Runs IdSignInScreen against the local servers IdServiceStandIn and LicenceServerStandIn, whose
 * addresses reach the screen through the id.service and licence.api system properties set before
 * each test and cleared after. Robolectric's WebView loads nothing, so the test fetches the page
 * itself, posts the form with HttpURLConnection and hands the redirect address to the screen's
 * WebViewClient as the WebView would. It checks that a licence refusal leaves the screen waiting,
 * and that coming back or cancelling starts a new attempt in a new WebView.
 */
package it.brarotix.app.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import it.brarotix.app.R
import it.brarotix.app.composeRule
import it.brarotix.app.freshContainer
import it.brarotix.app.license.LicenseStatus
import it.brarotix.app.waitForText
import it.brarotix.app.waitRunning
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IdServiceStandIn
import stubs.LicenceServerStandIn

@RunWith(RobolectricTestRunner::class)
class IdSignInScreenTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)
    private val idService = IdServiceStandIn()
    private val licenceServer = LicenceServerStandIn()

    @Before fun startStandIns() {
        System.setProperty("id.service", idService.start())
        System.setProperty("licence.api", licenceServer.start())
    }

    @After fun stopStandIns() {
        idService.stop()
        licenceServer.stop()
        System.clearProperty("id.service")
        System.clearProperty("licence.api")
    }

    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    /**
     * Looked up again later, so a changed result shows the screen replaced its WebView.
     */
    private fun shownWebView() = rule.activity.window.decorView.webView()!!

    private fun words(id: Int) = rule.activity.getString(id)

    /** The page the WebView was sent to, fetched as the WebView would (Robolectric's loads nothing). */
    private fun formOf(view: WebView): String =
        URL(shadowOf(view).lastLoadedUrl).openStream().bufferedReader().use { it.readText() }

    /** Hands the answer address to the client the screen gave the WebView. */
    @Suppress("DEPRECATION")
    private fun answer(view: WebView, address: String) =
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, address))

    @Test fun signingInMeetsTheLicenceRefusalThenSignsInAgainOnReturn() {
        val online = freshContainer().onlineLicence
        var reported: LicenseStatus? = null
        rule.setContent { IdSignInScreen(online, online.status()) { reported = it } }
        val view = shownWebView()
        // Send the form as the browser would and take the answer address it redirects to.
        val hidden = Regex("""name="(\w+)" value="([^"]*)"""").findAll(formOf(view))
            .joinToString("&") { "${it.groupValues[1]}=${URLEncoder.encode(it.groupValues[2], "UTF-8")}" }
        // Posts the form's hidden fields with an e-mail and password; redirects are off so the 302
        // and its Location can be read instead of followed.
        val sent = (URL("${System.getProperty("id.service")}/sign-in").openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("$hidden&email=shop%40example.com&password=x".toByteArray()) }
        }
        assertEquals(302, sent.responseCode)
        // answer also asserts the client intercepts the address, as the screen's client must for
        // the redirect to reach it.
        answer(view, sent.getHeaderField("Location"))

        rule.waitForText(words(R.string.lic_no_licence))
        rule.onNodeWithText(words(R.string.waiting_for_payment)).assertExists()
        // Exactly one licence call, to /activate-id, which the server answers with 403 no_licence.
        assertEquals(listOf("/activate-id"), licenceServer.asked)
        // On a refusal the callback must not be called and the status must not become Active.
        assertNull(reported)
        assertFalse(online.status() is LicenseStatus.Active)

        // Back from paying elsewhere: a new sign-in attempt, no longer waiting.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // Moving through CREATED back to RESUMED stands for leaving and returning; identity
        // comparison waits for a new WebView instance.
        rule.waitRunning { shownWebView() !== view }
        rule.onNodeWithText(words(R.string.waiting_for_payment)).assertDoesNotExist()
    }

    @Test fun aCancelledAnswerStartsANewAttempt() {
        val online = freshContainer().onlineLicence
        rule.setContent { IdSignInScreen(online, LicenseStatus.None) {} }
        val view = shownWebView()
        // The cancel link's href, with &amp; turned back into & since the page escapes it for
        // HTML.
        val cancel = Regex("""href="([^"]+)"""").find(formOf(view))!!.groupValues[1].replace("&amp;", "&")
        answer(view, cancel)

        rule.waitRunning { shownWebView() !== view }
        // The old WebView is destroyed once replaced.
        assertTrue(shadowOf(view).wasDestroyCalled())
        // The new attempt loads a different address from the first, so it is a new request rather
        // than a reload.
        assertNotEquals(shadowOf(view).lastLoadedUrl, shadowOf(shownWebView()).lastLoadedUrl)
    }
}

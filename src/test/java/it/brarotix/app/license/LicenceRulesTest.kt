package it.brarotix.app.license

import android.net.Uri
import it.brarotix.app.freshContainer
import it.brarotix.app.license.OnlineLicence.Problem
import it.brarotix.app.license.OnlineLicence.SignInResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenceServerStandIn

/** OnlineLicence's and IdSignIn's rules that need no key. */
@RunWith(RobolectricTestRunner::class)
class LicenceRulesTest {
    private val server = LicenceServerStandIn()

    // An address where nobody listens.
    private val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    /**
     * Clears the properties so a later test does not reach a server that is already stopped.
     */
    @After fun stop() {
        server.stop()
        System.clearProperty("licence.api")
        System.clearProperty("id.service")
    }

    @Test fun refreshIfDueMakesNoRequestWhenNotSignedIn() {
        System.setProperty("licence.api", server.start())
        val online = freshContainer().onlineLicence
        // Returns true and makes no request while nobody is signed in, as the server's empty asked
        // list shows.
        assertTrue(runBlocking { online.refreshIfDue() })
        assertEquals(emptyList<String>(), server.asked)
    }

    @Test fun aRefusalAndANetworkFailureMapToTheirProblem() = runBlocking {
        val online = freshContainer().onlineLicence
        // The property is set after the container exists, so this test relies on the address being
        // read when each request is made.
        System.setProperty("licence.api", server.start())
        assertEquals(SignInResult.Failed(Problem.NO_LICENCE), online.activateWithId("id-token", "Shop"))
        System.setProperty("licence.api", closed)
        assertEquals(SignInResult.Failed(Problem.NETWORK), online.activateWithId("id-token", "Shop"))
        assertFalse(online.isSignedIn)
    }

    @Test fun anAnswerOfAnotherAttemptOrAnUnreachableServiceIsAProblem() = runBlocking {
        System.setProperty("id.service", closed)
        val flow = IdSignIn()
        val state = Uri.parse(flow.startAddress).getQueryParameter("state")
        val problem = { why: IdSignIn.Why -> IdSignIn.Answer.Problem(why) }
        // A state that differs from the one in the start address fails as COULD_NOT_FINISH, while
        // the matching state gets as far as the closed service and fails as UNREACHABLE.
        assertEquals(problem(IdSignIn.Why.COULD_NOT_FINISH), flow.arrived("${IdSignIn.ANSWER}?code=c&state=other"))
        assertEquals(problem(IdSignIn.Why.UNREACHABLE), flow.arrived("${IdSignIn.ANSWER}?code=c&state=$state"))
    }
}

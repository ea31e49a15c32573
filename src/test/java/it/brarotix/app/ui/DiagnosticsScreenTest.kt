/*
 * Exercises DiagnosticsScreen over a fresh container: simulated incoming numbers are matched
 * against saved customers, demo customers load only once, and the modem mode buttons write to
 * DiagLog, which the screen can share and clear. DiagLog is cleared before each test because it is
 * shared across tests, while container.currentCall and container.modem are the state the screen
 * reads and writes.
 */
package it.brarotix.app.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import it.brarotix.app.composeRule
import it.brarotix.app.data.Customer
import it.brarotix.app.demo.Demo
import it.brarotix.app.diag.DiagLog
import it.brarotix.app.freshContainer
import it.brarotix.app.usb.ModemReader
import it.brarotix.app.waitForText
import it.brarotix.app.waitRunning
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)
    /**
     * JUnit makes one instance per test method, so each test gets its own container and
     * repository.
     */
    private val container = freshContainer()

    @Before
    fun show() {
        DiagLog.clear()
        rule.setContent { DiagnosticsScreen(container.repository, onBack = {}) }
    }

    /**
     * Replaces rather than appends the number so repeated calls don't join up, then waits until
     * currentCall carries that rawNumber and returns the call.
     */
    private fun simulate(number: String) = container.currentCall.also {
        rule.onNodeWithText("Numero in arrivo").performTextReplacement(number)
        rule.onNodeWithText("Invia").performClick()
        rule.waitRunning { it.value?.rawNumber == number }
    }.value!!

    @Test
    fun simulatedCallFindsTheSavedCustomerOrNone() {
        runBlocking { container.repository.save(Customer(fullName = "Anna Neri"), listOf("0211111111" to null)) }
        assertEquals("Anna Neri", simulate("0211111111").customer?.customer?.fullName)
        assertNull(simulate("3339998877").customer)
    }

    @Test
    fun demoCustomersAreSavedOnce() {
        fun count() = runBlocking { container.repository.customers("").first().size }
        rule.onNodeWithText("Carica clienti demo").performClick()
        rule.waitForText("Clienti demo caricati.")
        // The demo set is expected to hold five customers; the second load must leave the count at
        // five, so loading again adds no duplicates.
        assertEquals(5, count())
        // The button shows the same words for a second load, so that load is awaited here.
        runBlocking { Demo.load(container.repository, System.currentTimeMillis()) }
        assertEquals(5, count())
    }

    @Test
    fun modeButtonsLogTheirCommandAndTheLogIsSharedAndCleared() {
        rule.onNodeWithText("Formattato").performClick()
        // With no modem reader set, a mode button is expected to log "Modem non pronto" as its
        // last text.
        assertTrue(DiagLog.snapshot().endsWith("Modem non pronto"))
        // A reader that never opened a port still logs what it sends.
        container.modem = ModemReader(rule.activity) {}
        rule.onNodeWithText("Non formattato").performClick()
        // substring is needed because the log line holds more than the command itself.
        rule.onNodeWithText("TX: AT+VCID=2", substring = true).assertExists()

        rule.onNodeWithText("Condividi log").performClick()
        // Sharing starts a chooser whose EXTRA_INTENT carries the log as EXTRA_TEXT; Robolectric
        // records the started activity instead of showing it.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("TX: AT+VCID=2"))

        rule.onNodeWithText("Pulisci").performClick()
        assertTrue(DiagLog.flow.value.isEmpty())
        rule.onNodeWithText("Modem non pronto", substring = true).assertDoesNotExist()
    }
}

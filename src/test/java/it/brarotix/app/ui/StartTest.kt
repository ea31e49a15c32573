/*
 * Starts MainActivity on its first screen, a notice with ACCETTO and RIFIUTO buttons: declining
 * must finish the activity, and accepting without a licence must replace the notice with the
 * sign-in licence screen.
 */
package it.brarotix.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import it.brarotix.app.composeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = composeRule(MainActivity::class.java)

    @Test fun declineClosesTheApp() {
        rule.onNodeWithText("LEGGERE ATTENTAMENTE", substring = true).assertExists()
        rule.onNodeWithText("RIFIUTO").performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun acceptLeadsToTheLicenceScreenWithoutALicence() {
        rule.onNodeWithText("ACCETTO").performClick()
        rule.onNodeWithText("Accedi con il tuo account", substring = true).assertIsDisplayed()
        // The notice must be gone after accepting, not just covered.
        rule.onNodeWithText("ACCETTO").assertDoesNotExist()
    }
}

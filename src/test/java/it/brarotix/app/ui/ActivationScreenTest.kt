/*
 * Checks that ActivationScreen, given the license manager of a fresh container, answers a typed
 * key the manager refuses with the invalid-key message and never calls its activation callback.
 * The texts are looked up through string resources, so the test follows whichever language those
 * resources resolve to.
 */
package it.brarotix.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.brarotix.app.BraroTixApp
import it.brarotix.app.R
import it.brarotix.app.composeRule
import it.brarotix.app.freshContainer
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)

    @Test fun aKeyThatIsNotValidShowsTheInvalidKeyMessage() {
        val app = ApplicationProvider.getApplicationContext<BraroTixApp>()
        val manager = freshContainer().licenseManager
        var activated = false
        // The callback only flips a local flag, so the assertFalse at the end shows the screen
        // never reported success.
        rule.setContent { ActivationScreen(manager) { activated = true } }
        rule.onNodeWithText(app.getString(R.string.paste_key)).performTextInput("ABCD-EFGH-IJKL")
        rule.onNodeWithText(app.getString(R.string.activate)).performClick()
        rule.onNodeWithText(app.getString(R.string.act_invalid)).assertExists()
        assertFalse(activated)
    }
}

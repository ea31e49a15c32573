/*
 * Tests SettingsScreen on a fresh container: picking theme, layout and styles updates the
 * AppSettings flows and persists them, a test print writes to the typed path, choosing English
 * stores the language and recreates the activity, and signing out reports a license change once.
 */
package it.brarotix.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import it.brarotix.app.AppContainer
import it.brarotix.app.R
import it.brarotix.app.composeRule
import it.brarotix.app.freshContainer
import it.brarotix.app.prefs.AppSettings
import it.brarotix.app.ui.layout.LayoutStyle
import it.brarotix.app.ui.style.CallStyle
import it.brarotix.app.ui.style.DetailStyle
import it.brarotix.app.ui.theme.AppThemeId
import it.brarotix.app.waitRunning
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)

    private fun show(onLicenseChanged: () -> Unit = {}): AppContainer {
        val c = freshContainer()
        rule.setContent { SettingsScreen(c.licenseManager, c.onlineLicence, onLicenseChanged, {}, {}, {}, {}) }
        return c
    }

    /**
     * Scrolls first because the option may be below the visible part of the settings list.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun choicesChangeTheFlowsAndAreSaved() {
        val s = show().settings
        listOf("Scuro", "Griglia POS", "Pannello a sinistra", "Banner in alto").forEach(::tap)
        // A second AppSettings on the same context reads what was stored, so the loop checks both
        // the live flows and the saved values.
        val again = AppSettings(rule.activity)
        for (x in listOf(s, again)) {
            assertEquals(AppThemeId.SCURO, x.theme.value)
            assertEquals(LayoutStyle.GRIGLIA, x.layout.value)
            assertEquals(DetailStyle.PANEL_LEFT, x.detailStyle.value)
            assertEquals(CallStyle.TOP_BANNER, x.callStyle.value)
        }
    }

    @Test fun testPrintWritesTheEscPosPageToTheTypedPath() {
        show()
        val out = File.createTempFile("printer", ".bin").apply { deleteOnExit() }
        // The printer path is the only text field; pointing it at a temp file makes the test print
        // land there.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(out.path)
        tap("Stampa di prova")
        // Printing finishes asynchronously; the toast shows it is done before the file is read.
        rule.waitRunning { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Stampa inviata", ShadowToast.getTextOfLatestToast())
        val bytes = out.readBytes()
        // The page must start with these two bytes; ISO_8859_1 maps each byte to one char, so the
        // text check sees the raw page.
        assertEquals(listOf<Byte>(0x1B, 0x40), bytes.take(2))
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("Stampa di prova"))
    }

    @Test fun choosingEnglishSavesItAndRecreatesTheActivity() {
        val s = show().settings
        val before = rule.activity
        tap("English")
        assertEquals("en", s.language())
        // After choosing English the scenario holds a new activity instance.
        rule.activityRule.scenario.onActivity { assertNotSame(before, it) }
        // A fresh MainActivity launch resolves strings in English, so the choice also holds for
        // later starts.
        ActivityScenario.launch(MainActivity::class.java).use { launched ->
            launched.onActivity { assertEquals("Settings", it.getString(R.string.settings)) }
        }
    }

    @Test fun signOutCallsOnLicenseChanged() {
        var changed = 0
        show { changed++ }
        tap("Esci dall'account")
        // Exactly once per sign-out tap.
        assertEquals(1, changed)
    }
}

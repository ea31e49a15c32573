/*
 * Drives the customer list, detail and edit composables against the repository of a fresh
 * container, so every check reads rows that were really saved. Each test seeds data through the
 * repository or the UI, then waits with present or waitRunning, because lists and saves settle
 * asynchronously and a plain assertion right after a click could run before the database flow
 * emits. The list test walks every LayoutStyle and the detail test every DetailStyle, so a new
 * enum value is covered without changing the tests.
 */
package it.brarotix.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import it.brarotix.app.AppContainer
import it.brarotix.app.composeRule
import it.brarotix.app.data.Customer
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.freshContainer
import it.brarotix.app.ui.layout.LayoutStyle
import it.brarotix.app.ui.style.DetailStyle
import it.brarotix.app.waitRunning
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The customer book's homes, detail and edit screen over the real repository. */
@RunWith(RobolectricTestRunner::class)
class CustomerBookTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)
    /**
     * Rebuilt in setUp before each test, so customers saved by one test never show up in another.
     */
    private lateinit var c: AppContainer

    @Before fun setUp() { c = freshContainer() }

    /**
     * Polls until "some node matches m" equals yes; with yes = false it waits for a node to
     * vanish, which is how the filter check sees Luigi go away.
     */
    private fun present(m: SemanticsMatcher, yes: Boolean = true) =
        rule.waitRunning { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == yes }

    // Tall enough for the dial pad and both rows. Only here: a size qualifier freezes a dialog
    // holding a text field under Robolectric (robolectric/robolectric#8460).
    @Config(qualifiers = "w400dp-h1000dp")
    @Test fun everyLayoutListsCustomersAndNarrowsThemAsTheUserTypes() {
        rule.setContent { CustomersScreen(c.repository, {}, {}, {}) }
        // Saved while the book is shown: the list follows the database live.
        runBlocking {
            c.repository.save(Customer(fullName = "Mario Rossi"), listOf("333 1234567" to null))
            c.repository.save(Customer(fullName = "Luigi Bianchi"), listOf("06 7654321" to null))
        }
        for (style in LayoutStyle.values()) {
            rule.runOnIdle { c.settings.setLayout(style) }
            // Each pass first waits for both names again, so a filter typed under the previous
            // layout must not survive the switch to the next one.
            present(hasText("Luigi Bianchi"))
            present(hasText("Mario Rossi"))
            // The dial pad types digits of Mario's number; the others take part of his name.
            if (style == LayoutStyle.TASTIERINO) "1234".forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }
            else rule.onNode(hasSetTextAction()).performTextInput("Rossi")
            // "1234" is a run in Mario's 333 1234567 but not in Luigi's 06 7654321, and "Rossi" is
            // only in Mario's name, so in every layout only Luigi must disappear.
            present(hasText("Luigi Bianchi"), yes = false)
            rule.onNodeWithText("Mario Rossi").assertExists(style.name)
        }
    }

    @Test fun detailAddsAnOrderAndEveryStylePrintsItWithTheCustomer() {
        val id = runBlocking { c.repository.save(Customer(fullName = "Anna Verdi"), listOf("333 7777777" to null)) }
        val printed = mutableListOf<Pair<CustomerWithDetails, List<OrderRecord>>>()
        // Compose state, so assigning it in runOnIdle recomposes the same CustomerDetail instead
        // of setting new content.
        var style by mutableStateOf(DetailStyle.PANEL_RIGHT)
        // The last lambda records each print request with the customer and the orders the screen
        // hands over.
        rule.setContent { CustomerDetail(c.repository, id, style, {}, {}, { d, o -> printed += d to o }) }
        present(hasText("Anna Verdi"))
        rule.onNodeWithText("Aggiungi ordine").performClick()
        rule.onNodeWithText("Descrizione").performTextInput("Pizza margherita")
        // Typed with a decimal comma; the checks below expect it stored as 1250 cents and shown as
        // "€ 12,50".
        rule.onNodeWithText("Importo (€)").performTextInput("12,50")
        rule.onNodeWithText("Salva").performClick()
        present(hasText("€ 12,50"))
        for (s in DetailStyle.values()) {
            rule.runOnIdle { style = s }
            rule.onNodeWithContentDescription("Stampa").performClick()
        }
        rule.runOnIdle {
            // One print per style, each with the same customer id and the single order, so no
            // style may drop, skip or duplicate a print.
            assertEquals(DetailStyle.values().size, printed.size)
            printed.forEach { (d, orders) ->
                assertEquals(id, d.customer.id)
                assertEquals(listOf("Pizza margherita" to 1250L), orders.map { it.summary to it.totalCents })
            }
        }
    }

    @Test fun editSavesTwoNumbersRefusesAnEmptyNameAndDeletesAfterConfirmation() {
        // Starts at 0 so the edit screen opens as a new customer with the number prefilled;
        // key(id) rebuilds the screen with fresh state once id is set to the saved customer.
        var id by mutableStateOf(0L)
        var done = 0
        rule.setContent { key(id) { CustomerEditScreen(c.repository, id, "333 1234567") { done++ } } }
        rule.onNodeWithText("Salva").performClick()
        // A blank name must show the error and leave done at 0, so nothing is saved or reported.
        rule.onNodeWithText("Il nome è obbligatorio.").assertExists()
        rule.runOnIdle { assertEquals(0, done) }

        rule.onNodeWithText("Nome").performTextInput("Anna Verdi")
        rule.onNodeWithText("Aggiungi numero").performClick()
        rule.onNodeWithText("Telefono 2").performTextInput("06 5551234")
        rule.onNodeWithText("Salva").performClick()
        rule.waitRunning { done == 1 }
        // Both lookups must find Anna, one without the space of the prefilled number and one with
        // a +39 prefix, so matching must not depend on how the number was typed.
        val found = runBlocking { listOf("3331234567", "+39 06 5551234").map { c.repository.findByCallerId(it) } }
        assertEquals(listOf("Anna Verdi", "Anna Verdi"), found.map { it?.customer?.fullName })

        rule.runOnIdle { id = found[0]!!.customer.id }
        present(hasText("Anna Verdi"))
        rule.onNodeWithContentDescription("Elimina cliente").performClick()
        rule.onNodeWithText("Elimina").performClick()
        // done reaches 2 only after "Elimina" in the confirmation; the first tap only opens it.
        rule.waitRunning { done == 2 }
        assertNull(runBlocking { c.repository.getById(id) })
    }
}

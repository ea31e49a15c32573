/*
 * Tests GestioneScreen's CSV import, CSV and JSON export and JSON restore without a real file
 * picker. A custom ActivityResultRegistry answers every launched contract with the Uri held in
 * picked, and fileToRead or fileToWrite register a stream for a new Uri and make it the picked
 * one, so the helper must be called before the click that opens the picker. Results are checked
 * through the status texts on screen and by reading the repository back.
 */
package it.brarotix.app.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import it.brarotix.app.composeRule
import it.brarotix.app.data.Customer
import it.brarotix.app.freshContainer
import it.brarotix.app.waitForText
import it.brarotix.app.waitRunning
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A provider that, like one that crashed, gives the resolver no stream for its files. */
class NoStreamProvider : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class GestioneScreenTest {
    @get:Rule val rule = composeRule(ComponentActivity::class.java)

    /**
     * Each test instance builds its own container, so books never mix between tests.
     */
    private val repo = freshContainer().repository
    /**
     * Records the id handed to onEditCustomer, so the import test can check that a tap opens the
     * right customer.
     */
    private var edited: Long? = null
    // Every picker answers with the last file made below, as the system's picker would; Robolectric's
    // content resolver serves the streams registered for it.
    private val resolver = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
    private var picked = Uri.EMPTY
    /**
     * nanoTime makes every Uri unique, so a new registration never meets an earlier one; also sets
     * picked as the next picker answer.
     */
    private fun pick() = Uri.parse("content://test/${System.nanoTime()}").also { picked = it }
    private fun fileToRead(text: String) = resolver.registerInputStream(pick(), text.byteInputStream())
    /**
     * Collects whatever the screen writes to the picked Uri; the export test reads it back once
     * its size is above zero.
     */
    private fun fileToWrite() = ByteArrayOutputStream().also { resolver.registerOutputStream(pick(), it) }
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Answers at once with picked whatever the contract or input, so opening and creating
            // a document both get the last prepared Uri.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    private fun show() = rule.setContent {
        // Swaps in the registry above for GestioneScreen's launchers in place of the activity's
        // own.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            GestioneScreen(repo, onEditCustomer = { edited = it }, onAddCustomer = {}, onBack = {})
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Sorted so the checks don't depend on the order the repository lists customers.
     */
    private fun book() = runBlocking { repo.customers("").first() }.map { it.customer.fullName }.sorted()

    @Test
    fun csvImportReportsListsAndOpensTheCustomers() {
        // A header row and two semicolon-separated rows; the screen is expected to report 2
        // imported and 0 skipped.
        fileToRead("nome;telefono;citta\nAnna Neri;0211111111;Milano\nBruno Blu;0622222222;Roma\n")
        show()
        rule.onNodeWithText("Importa CSV").performClick()
        rule.waitForText("2 importati, 0 saltati")
        rule.waitForText("Bruno Blu")
        rule.onNodeWithText("Anna Neri").performClick()
        // The tap must pass the id the repository holds for Anna's number.
        assertEquals(runBlocking { repo.findByCallerId("0211111111") }!!.customer.id, edited)
    }

    @Test
    fun exportsWriteTheWholeBookWhateverTheSearchAndReportNoStream() {
        // Registers the provider under the authority nostream, so the Uri set later in the loop
        // resolves to it.
        Robolectric.setupContentProvider(NoStreamProvider::class.java, "nostream")
        runBlocking {
            repo.save(Customer(fullName = "Anna Neri"), listOf("0211111111" to null))
            repo.save(Customer(fullName = "Bruno Blu"), emptyList())
        }
        show()
        rule.waitForText("Bruno Blu")
        // The search narrows the screen to Anna, yet both exports must still hold Bruno as well.
        rule.onNodeWithText("Cerca").performTextInput("Anna")
        rule.waitRunning { !shown("Bruno Blu") }
        for (button in listOf("Esporta CSV", "Backup JSON")) {
            val file = fileToWrite()
            rule.onNodeWithText(button).performClick()
            rule.waitRunning { file.size() > 0 }
            val text = file.toString(Charsets.UTF_8)
            // Expects the saved 0211111111 to be written as +390211111111 in both formats.
            assertTrue(text, "Anna Neri" in text && "Bruno Blu" in text && "+390211111111" in text)
            rule.waitForText("File esportato.")
            // The second click on the same button gets a Uri with no stream and must report
            // failure; fileToWrite points picked at a fresh file again on the next pass.
            picked = Uri.parse("content://nostream/file")
            rule.onNodeWithText(button).performClick()
            rule.waitForText("Esportazione non riuscita.")
        }
    }

    @Test
    fun restoreAsksThenReplacesTheBookOnlyWithABackup() {
        runBlocking { repo.save(Customer(fullName = "Vecchio Cliente"), emptyList()) }
        show()
        // A CSV offered to restore is not a backup, so after confirming, the restore must fail and
        // the old book stay as it was.
        fileToRead("nome;telefono\nAnna;02111\n")
        rule.onNodeWithText("Ripristina JSON").performClick()
        // The restore only runs after this confirmation.
        rule.onNodeWithText("Ripristina").performClick()
        rule.waitForText("Ripristino non riuscito.")
        assertEquals(listOf("Vecchio Cliente"), book())

        fileToRead("""{"customers":[{"fullName":"Anna Neri"},{"fullName":"Bruno Blu"}]}""")
        rule.onNodeWithText("Ripristina JSON").performClick()
        rule.onNodeWithText("Ripristina").performClick()
        rule.waitForText("Ripristinati 2 clienti.")
        // The valid backup replaces the whole book: Vecchio Cliente is gone, not kept beside the
        // restored customers.
        assertEquals(listOf("Anna Neri", "Bruno Blu"), book())
    }
}

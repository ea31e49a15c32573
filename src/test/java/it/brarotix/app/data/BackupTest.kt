/*
 * Checks the CSV importer and the backup exports and restore against a real repository that
 * freshContainer empties first. Each test writes through CsvImporter or BackupManager and then
 * reads the whole book back, sorted by name, to compare names, fields, phones and orders.
 */
package it.brarotix.app.data

import it.brarotix.app.freshContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val repo = freshContainer().repository

    /**
     * Feeds the text to the importer as a byte stream, so a leading byte-order mark reaches it as
     * it would from a file.
     */
    private fun import(csv: String) = runBlocking { CsvImporter.import(csv.byteInputStream(), repo) }
    private fun all() = runBlocking { repo.customers("").first().sortedBy { it.customer.fullName } }

    @Test fun csvImportReadsAliasesQuotesAndDelimiters() {
        // Semicolon-separated, with a BOM, alias headers and quoted cells that contain the
        // separator; the second row has no name.
        val semicolons = "\uFEFFCliente;Tel;Cellulare;Città\n" +
            "\"Rossi; Mario\";0212345678;\"3401112223; 3339990011\";Milano\n;0511111111;;\n"
        // One customer is imported, and the second count of 1 matches the nameless row.
        assertEquals(CsvImporter.Result(1, 1), import(semicolons))
        // Comma-separated with CRLF endings, doubled quotes inside a quoted name, and a quoted
        // address spanning a comma and a newline.
        val commas = "name,phone,address\r\n\"Bar \"\"Sport\"\"\",0119876543,\"Via Po 1,\nTorino\"\r\n"
        assertEquals(CsvImporter.Result(1, 0), import(commas))

        // Sorted by name, "Bar…" comes before "Rossi…", which is the order this destructuring
        // relies on.
        val (bar, rossi) = all()
        assertEquals("Rossi; Mario", rossi.customer.fullName)
        assertEquals("Milano", rossi.customer.city)
        // The mobile cell holding two numbers yields two phones, so Tel and Cellulare together
        // give three, each with the +39 prefix added.
        assertEquals(setOf("+390212345678", "+393401112223", "+393339990011"), rossi.phones.map { it.e164 }.toSet())
        assertEquals("Bar \"Sport\"", bar.customer.fullName)
        assertEquals("Via Po 1,\nTorino", bar.customer.address)
    }

    @Test fun csvImportWithoutNameColumnIsAnError() {
        val r = import("telefono;citta\n0212345678;Milano\n")
        assertEquals(0, r.imported)
        // The error names the missing nome column, and the check on the next line confirms that
        // nothing was saved.
        assertTrue(r.error!!.contains("nome"))
        assertEquals(0, all().size)
    }

    @Test fun csvAndJsonExport() = runBlocking {
        val id = repo.save(Customer(fullName = "Bar, Sport", balanceCents = -50), listOf("0212345678" to "Fisso", "3401112223" to null))
        repo.addOrder(OrderRecord(customerId = id, date = 7L, summary = "Caffè", totalCents = 120))
        val csv = BackupManager.exportCsv(all())
        // Row 1 follows the header: the name is quoted because it contains a comma, the phones are
        // in E.164 form, unset fields stay empty, and -50 cents is written as -0.50.
        assertEquals("\"Bar, Sport\",+390212345678,+393401112223,,,,,,,-0.50", csv.lines()[1])

        val c = JSONObject(BackupManager.exportJson(all())).getJSONArray("customers").getJSONObject(0)
        assertEquals("Bar, Sport", c.getString("fullName"))
        assertEquals("Fisso", c.getJSONArray("phones").getJSONObject(0).getString("label"))
        assertEquals(120, c.getJSONArray("orders").getJSONObject(0).getInt("totalCents"))
        // An unset city is left out of the JSON rather than written as null.
        assertTrue(!c.has("city"))
    }

    @Test fun jsonRestoreReplacesTheBookAndRejectsBadBackupsFirst() = runBlocking {
        repo.save(Customer(fullName = "Kept"), emptyList())
        // An empty customer list and a backup whose second customer has an order with only a date
        // are both rejected, even though customer A alone is valid.
        for (bad in listOf("""{"customers":[]}""", """{"customers":[{"fullName":"A"},{"orders":[{"date":1}],"fullName":"B"}]}""")) {
            try { BackupManager.importJson(bad, repo); fail(bad) } catch (_: Exception) {}
            // The book still holds only Kept after each failure, so the backup is checked in full
            // before anything is replaced.
            assertEquals(listOf("Kept"), all().map { it.customer.fullName })
        }
        val json = """{"version":1,"customers":[{"fullName":"Anna","phones":[{"e164":"+390212345678"}],"orders":[{"date":3,"summary":"Pizza","totalCents":900}]}]}"""
        // The return value is the number of customers restored, and Kept is gone afterwards.
        assertEquals(1, BackupManager.importJson(json, repo))
        val anna = all().single()
        assertEquals("Anna", anna.customer.fullName)
        assertEquals("Pizza", anna.orders.single().summary)
    }
}

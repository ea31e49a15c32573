/*
 * Builds the ESC/POS bytes for a customer sheet at two paper widths and checks the layout as text.
 * The bytes are decoded as ISO-8859-1 so that each byte becomes one character.
 */
package it.brarotix.app.print

import androidx.test.core.app.ApplicationProvider
import it.brarotix.app.data.Customer
import it.brarotix.app.data.CustomerPhone
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosTest {
    /**
     * The blank notes and the missing email check that empty fields are left off the sheet.
     */
    private val details = CustomerWithDetails(
        Customer(fullName = "Città Bar", address = "Via Roma 1", city = "Milano", balanceCents = -1234, notes = " "),
        listOf(CustomerPhone(customerId = 1, e164 = "+390212345678", label = "Fisso")),
    )

    private fun receipt(widthMm: Int, orders: List<OrderRecord> = emptyList()) = String(
        EscPos.buildCustomerReceipt(ApplicationProvider.getApplicationContext(), details, widthMm, orders),
        Charsets.ISO_8859_1,
    )

    @Test fun customerSheetLaysOutColumnsMoneyAndSkipsBlankFields() {
        val narrow = receipt(58, listOf(OrderRecord(customerId = 1, date = 0, summary = "Pane", totalCents = 5)))
        assertTrue(narrow.startsWith("\u001B@\u001Bt\u0010"))
        // 58 mm paper gives a 32-character rule, and 80 mm gives a 48-character one.
        assertTrue(narrow.contains("\n" + "-".repeat(32) + "\n"))
        assertFalse(narrow.contains("-".repeat(33)))
        assertTrue(narrow.contains("Città Bar"))
        assertTrue(narrow.contains("Via Roma 1, Milano"))
        // -1234 cents prints as -EUR 12,34, with a comma for decimals, and 5 cents as EUR 0,05.
        assertTrue(narrow.contains("-EUR 12,34"))
        assertTrue(narrow.contains("Pane  EUR 0,05"))
        assertFalse(narrow.contains("Note"))
        assertFalse(narrow.contains("Email"))
        assertTrue(narrow.endsWith("\u001DVB\u0000"))

        val wide = receipt(80)
        assertTrue(wide.contains("-".repeat(48)))
        // Without orders, the sheet has no Ordini section.
        assertFalse(wide.contains("Ordini"))
    }
}

/*
 * Builds complete ESC/POS byte streams for a receipt printer: a customer sheet with contact fields
 * and order history, and a short test ticket. Each builder appends to a ByteArrayOutputStream
 * through local helpers that write raw command bytes, Latin-1 text and line feeds, and returns the
 * whole buffer as one array. Both builders start by resetting the printer and selecting the code
 * page, and both end with blank lines and a cut. The paper width only sets the length of the rule
 * lines; text is neither wrapped nor truncated.
 */
package it.brarotix.app.print

import android.content.Context
import it.brarotix.app.R
import it.brarotix.app.data.CustomerPhone
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.data.PhoneNumbers
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Minimal ESC/POS receipt builder for the customer "sheet".
 *
 * Text is encoded in ISO-8859-1; characters outside Latin-1 are replaced by the
 * encoder. Line feed is {@code LF} (0x0A) only.
 */
object EscPos {

    /** Latin-1, matching code page 16 selected with ESC t. */
    private val CHARSET: Charset = Charsets.ISO_8859_1

    /** 32 columns up to 58 mm paper, 48 otherwise. */
    private fun columns(paperWidthMm: Int): Int = if (paperWidthMm <= 58) 32 else 48

    /**
     * Formats cents with a comma decimal separator and puts the sign before the prefix: -1234
     * gives "-EUR 12,34", and 5 gives "EUR 0,05".
     */
    private fun money(cents: Long): String {
        val abs = kotlin.math.abs(cents)
        val s = "%d,%02d".format(abs / 100, abs % 100)
        return if (cents < 0) "-${EURO_PREFIX}$s" else "${EURO_PREFIX}$s"
    }

    private const val EURO_PREFIX = "EUR "

    fun buildCustomerReceipt(
        ctx: Context,
        details: CustomerWithDetails,
        paperWidthMm: Int,
        orders: List<OrderRecord>,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // The width is used only to size the dashed rule lines.
        val width = columns(paperWidthMm)
        val rule = "-".repeat(width)
        val c = details.customer

        // OutputStream.write(Int) keeps only the low 8 bits of each value, so every argument is
        // sent as a single byte.
        fun raw(vararg bytes: Int) { for (b in bytes) out.write(b) }
        fun text(s: String) { out.write(s.toByteArray(CHARSET)) }
        fun feed(n: Int = 1) { repeat(n) { out.write(0x0A) } }
        fun align(mode: Int) { raw(0x1B, 0x61, mode) }      // 0 left, 1 center, 2 right
        fun bold(on: Boolean) { raw(0x1B, 0x45, if (on) 1 else 0) }
        fun big(on: Boolean) { raw(0x1D, 0x21, if (on) 0x11 else 0x00) }
        // Prints nothing when the value is null or blank, so empty fields leave no line; only the
        // label and colon are bold.
        fun labelled(labelRes: Int, value: String?) {
            if (value.isNullOrBlank()) return
            bold(true); text("${ctx.getString(labelRes)}: "); bold(false); text(value); feed()
        }

        // Init
        raw(0x1B, 0x40)
        // This must come after ESC @, because the reset returns the printer to its default code
        // page.
        raw(0x1B, 0x74, 16)                                  // code page 16 (carries Latin-1)
        align(1)
        bold(true); big(true); text(c.fullName); feed()
        // Size and bold are switched off right after the name, so everything below prints in
        // normal text.
        big(false); bold(false)
        text(ctx.getString(R.string.customer_sheet)); feed()
        // The timestamp is the time the bytes are built, not the time they are printed.
        text(SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.getDefault()).format(Date())); feed()
        align(0); text(rule); feed()

        for (p: CustomerPhone in details.phones) {
            // A label "Casa" adds "  (Casa)", while a null or blank label adds nothing.
            val tail = p.label?.takeIf { it.isNotBlank() }?.let { "  ($it)" } ?: ""
            text(PhoneNumbers.pretty(p.e164) + tail); feed()
        }

        // Joins the present parts of the address, for example address "Via Roma 1", no postal code
        // and city "Milano" give "Via Roma 1, Milano". When all three are null, the result is null
        // and labelled skips the line.
        labelled(R.string.field_address,
            listOfNotNull(
                c.address,
                listOfNotNull(c.postalCode, c.city).joinToString(" ")
                    .takeIf { it.isNotBlank() },
            ).joinToString(", ").takeIf { it.isNotBlank() })
        labelled(R.string.field_delivery, c.deliveryInstructions)
        labelled(R.string.field_notes, c.notes)
        labelled(R.string.field_email, c.email)
        // A zero balance is left out entirely rather than printed as EUR 0,00.
        if (c.balanceCents != 0L) labelled(R.string.field_balance, money(c.balanceCents))
        labelled(R.string.field_tags, c.tags)

        if (orders.isNotEmpty()) {
            text(rule); feed()
            bold(true); text(ctx.getString(R.string.orders_title)); bold(false); feed()
            // Orders are printed newest first, and o.date is read as epoch milliseconds by Date.
            // An order with a zero total gets no amount column.
            for (o in orders.sortedByDescending { it.date }) {
                val amount = if (o.totalCents != 0L) "  ${money(o.totalCents)}" else ""
                text(SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(Date(o.date)) +
                        "  ${o.summary}$amount"); feed()
            }
        }

        feed()
        align(1); text(rule); feed(); text(ctx.getString(R.string.app_full_name)); feed()
        // Alignment is set back to left after the centred footer so the trailing feeds and cut
        // start from a plain state.
        align(0)

        // Three blank lines are fed before the cut command.
        feed(3)
        raw(0x1D, 0x56, 0x42, 0x00)                          // feed + partial cut

        return out.toByteArray()
    }

    /** Short self-test ticket showing accented characters. */
    fun buildTestReceipt(ctx: Context, paperWidthMm: Int): ByteArray {
        // Repeats the same reset and code-page sequence as the customer sheet, without any
        // customer data.
        val out = ByteArrayOutputStream()
        val rule = "-".repeat(columns(paperWidthMm))
        fun raw(vararg bytes: Int) { for (b in bytes) out.write(b) }
        fun text(s: String) { out.write(s.toByteArray(CHARSET)) }
        fun feed(n: Int = 1) { repeat(n) { out.write(0x0A) } }
        raw(0x1B, 0x40)                              // ESC @  init
        raw(0x1B, 0x74, 16)                          // ESC t 16  Latin-1 page
        raw(0x1B, 0x61, 1); raw(0x1B, 0x45, 1)
        // Bold is switched off before the feed, so only the app name is bold.
        text(ctx.getString(R.string.app_full_name)); raw(0x1B, 0x45, 0); feed()
        text(ctx.getString(R.string.test_print)); feed()
        text(SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.getDefault()).format(Date())); feed()
        // Alignment returns to left before the rule and the character sample.
        raw(0x1B, 0x61, 0); text(rule); feed()
        // Accented Italian: if the codepage works you'll see these letters.
        text("Accenti: a e i o u  \u00E0 \u00E8 \u00E9 \u00EC \u00F2 \u00F9  \u00E7 \u00F1"); feed()
        // Ends the same way as the customer sheet: blank lines, then the cut command.
        feed(3)
        raw(0x1D, 0x56, 0x42, 0x00)                  // GS V B  feed-and-partial-cut
        return out.toByteArray()
    }
}

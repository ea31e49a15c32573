/*
 * Composables that render a customer record, its recent orders and a fallback for callers with no
 * match. CustomerFieldsColumn passes each optional field through DetailField, which draws nothing
 * for a null or blank value. RecentOrdersReadOnly draws order cards independently. No state is
 * shared between these functions.
 */
package it.brarotix.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.brarotix.app.R
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.data.PhoneNumbers

/** The customer record fields: optional name, phones, then the non-blank detail fields. */
@Composable
fun CustomerFieldsColumn(details: CustomerWithDetails, showName: Boolean = true) {
    val c = details.customer
    if (showName) Text(c.fullName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

    details.phones.forEach { p ->
        Text(
            buildString {
                // Each phone appears on one monospace line, with the label appended only when it
                // is not null or blank.
                append(PhoneNumbers.pretty(p.e164))
                if (!p.label.isNullOrBlank()) append("  ·  ${p.label}")
            },
            style = MaterialTheme.typography.bodyLarge, fontFamily = FontFamily.Monospace,
        )
    }
    // Null parts are dropped before joining, so a postal code "00100" with no city yields "00100",
    // and with no address the field becomes just that.
    val cityLine = listOfNotNull(c.postalCode, c.city).joinToString(" ")
    // When address, postal code and city are all null, cityLine is "" and becomes null, the joined
    // string is blank, and the whole field is hidden.
    val address = listOfNotNull(c.address, cityLine.ifBlank { null }).joinToString(", ")
    DetailField(stringResource(R.string.field_address), address.ifBlank { null })
    DetailField(stringResource(R.string.field_delivery), c.deliveryInstructions)
    DetailField(stringResource(R.string.field_notes), c.notes)
    DetailField(stringResource(R.string.field_email), c.email)
    // A zero balance is omitted rather than shown as a zero amount.
    if (c.balanceCents != 0L) DetailField(stringResource(R.string.field_balance), formatMoney(c.balanceCents))
    DetailField(stringResource(R.string.field_tags), c.tags)
}

/** The four most recent orders as read-only cards, newest first. */
@Composable
fun RecentOrdersReadOnly(orders: List<OrderRecord>) {
    // An empty list draws nothing, not even the spacer or the heading.
    if (orders.isEmpty()) return
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.recent_orders), style = MaterialTheme.typography.titleMedium)
    // Sorting comes before take, so the four newest orders are kept and not the first four in list
    // order.
    orders.sortedByDescending { it.date }.take(4).forEach { order ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(formatDate(order.date), style = MaterialTheme.typography.labelSmall)
                Text(order.summary, style = MaterialTheme.typography.bodyMedium)
                // A zero total is left off the card.
                if (order.totalCents != 0L) Text(formatMoney(order.totalCents), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A labeled field, hidden entirely when its value is blank. */
@Composable
fun DetailField(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Shown when there is no matching customer — a withheld number or an unknown one. */
@Composable
fun UnknownBlock(number: String?) {
    // A null or blank number means the caller's number was withheld. Any other value means the
    // number is simply not on record.
    Text(
        if (number.isNullOrBlank()) stringResource(R.string.withheld_number) else stringResource(R.string.customer_not_found),
        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
    )
    Text(stringResource(R.string.not_in_database), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/*
 * Shows a customer home screen: a header with the number of customers found, optional add and
 * settings buttons, a search field, and a scrolling list of customer cards. The search text lives
 * in remembered state, and each change re-keys the repository flow, so both the list and the count
 * follow the filtered result. ModernoCard draws each card from one CustomerWithDetails and passes
 * taps back through onOpenCustomer with the customer id. All navigation is left to the lambdas the
 * caller supplies.
 */
package it.brarotix.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.InitialsAvatar
import it.brarotix.app.ui.components.CardShapeLarge

/** Moderno: large title with contact count, a search field and a list of customer cards. */
@Composable
fun ModernoHome(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: (() -> Unit)? = null,
) {
    // Plain remember keeps the query across recompositions but not across configuration changes,
    // since rememberSaveable is not used.
    var query by remember { mutableStateOf("") }
    // Keying remember on query builds a new flow only when the text changes. Typing "ro" and then
    // "ros" yields two flows, and collection moves to the newer one. Without the key, the list
    // would stay bound to the first query. Until the first emission, customers is an empty list.
    val customers by remember(query) { repository.customers(query) }
        .collectAsStateWithLifecycle(emptyList())

    // The Scaffold padding is applied first, then status bar and keyboard insets, so the list area
    // shrinks while the keyboard is open.
    Scaffold { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().statusBarsPadding().imePadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight of 1f gives the title column all leftover width, pushing the icon
                // buttons to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.customers),
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // This count is the size of the filtered list, not of all customers: a query
                    // matching 3 of 40 customers shows 3.
                    Text(
                        stringResource(R.string.contacts_count, customers.size),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The add button appears only when the caller passes a handler, while the settings
                // button is always shown.
                if (onNewCustomer != null) {
                    IconButton(onClick = onNewCustomer) {
                        Icon(Icons.Rounded.PersonAdd, contentDescription = null)
                    }
                }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Rounded.Settings, contentDescription = null) }
            }

            // Every keystroke writes query, which recomposes the screen and re-keys the customer
            // flow above.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                placeholder = { Text(stringResource(R.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
            )

            // The 96dp bottom content padding lets the last card scroll clear of the bottom edge.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keying items by customer id keeps each item's state tied to its customer when
                // filtering changes the list. LazyColumn requires these keys to be unique.
                items(customers, key = { it.customer.id }) { c ->
                    ModernoCard(c) { onOpenCustomer(c.customer.id) }
                }
            }
        }
    }
}

@Composable
private fun ModernoCard(details: CustomerWithDetails, onClick: () -> Unit) {
    val customer = details.customer
    // Only the first phone is shown. With no phones this is null, and the phone line is left out.
    val primaryPhone = details.phones.firstOrNull()
    // Null parts are dropped before joining: address "Via Roma 1" with a null city gives "Via Roma
    // 1". If the joined text is blank, place becomes null and no place line is drawn.
    val place = listOfNotNull(customer.address, customer.city).joinToString(", ").ifBlank { null }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = CardShapeLarge,
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            InitialsAvatar(customer.fullName, size = 56.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    customer.fullName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // The stored e164 value is passed through PhoneNumbers.pretty before display.
                primaryPhone?.let {
                    Text(
                        PhoneNumbers.pretty(it.e164),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                place?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The order badge appears only when orders exist. The size is passed twice: once to
            // choose the plural form, and once as the format argument.
            if (details.orders.isNotEmpty()) {
                Box(Modifier.padding(start = 4.dp), contentAlignment = Alignment.Center) {
                    Text(
                        pluralStringResource(R.plurals.orders_count, details.orders.size, details.orders.size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

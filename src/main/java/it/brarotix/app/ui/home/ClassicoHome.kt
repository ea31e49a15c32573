package it.brarotix.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.theme.LocalLayoutStyleTokens

/**
 * Classico: a traditional list under a search field that opens the phone keyboard. The field still
 * takes any text, so names and addresses match as well as numbers.
 */
@Composable
fun ClassicoHome(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: (() -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // A new flow only when the query changes; the previous list stays until it emits.
    val customers by remember(query) { repository.customers(query) }
        .collectAsStateWithLifecycle(emptyList())
    val pad = LocalLayoutStyleTokens.current.contentPadding

    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = pad, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.customers),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            HomeActions(onOpenSettings, onNewCustomer)
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.search_placeholder)) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by id, so each row keeps to its customer when the results change.
            items(customers, key = { it.customer.id }) { c ->
                ClassicoRow(c) { onOpenCustomer(c.customer.id) }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun ClassicoRow(details: CustomerWithDetails, onClick: () -> Unit) {
    val c = details.customer
    // The first phone and the address, each left out when missing.
    val phone = details.phones.firstOrNull()?.let { PhoneNumbers.pretty(it.e164) }
    val place = listOfNotNull(c.address, c.city).joinToString(", ").ifBlank { null }
    ListItem(
        headlineContent = { Text(c.fullName, fontWeight = FontWeight.SemiBold) },
        supportingContent = place?.let { { Text(it) } },
        trailingContent = phone?.let { { Text(it, fontFamily = FontFamily.Monospace) } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

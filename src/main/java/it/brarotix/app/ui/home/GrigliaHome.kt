/*
 * Shows a searchable grid of customers as a home screen. The typed query lives in local state, and
 * each new query asks the repository for a fresh flow of matching customers. That flow is
 * collected into a list that starts empty, and the grid draws one tile per entry. A tile shows a
 * square-cornered avatar, the name and the first phone number, and tapping it passes the
 * customer's id to onOpenCustomer. The header pairs the search field with HomeActions, whose add
 * button appears only when onNewCustomer is given.
 */
package it.brarotix.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.InitialsAvatar
import it.brarotix.app.ui.theme.LocalLayoutStyleTokens

/** Griglia POS: a search field over a grid of large touch tiles, one per customer. */
@Composable
fun GrigliaHome(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: (() -> Unit)? = null,
) {
    // Starts empty, so the first list shown is whatever repository.customers("") emits.
    var query by remember { mutableStateOf("") }
    // Keyed on query, a new flow is fetched only when the text changes. Without the key, every
    // recomposition would build a new flow and restart its collection. Until the first emission
    // the grid is empty.
    val customers by remember(query) { repository.customers(query) }
        .collectAsStateWithLifecycle(emptyList())
    // The same token pads the header's start and the grid, so the search field and the first
    // column line up.
    val pad = LocalLayoutStyleTokens.current.contentPadding

    // imePadding shrinks the column while the keyboard is open, so the lower tiles can still be
    // scrolled into view above it.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = pad, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field all the width the action buttons leave.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )
            // Passing null for onNewCustomer leaves only the settings button.
            HomeActions(onOpenSettings, onNewCustomer)
        }
        // As many 150dp columns as fit: two on a phone, more on a tablet.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(pad),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id keeps each tile tied to its customer as search results reorder. The
            // lazy grid rejects duplicate keys, so ids must be unique in the list.
            items(customers, key = { it.customer.id }) { c ->
                GrigliaTile(c) { onOpenCustomer(c.customer.id) }
            }
        }
    }
}

/**
 * A tappable card for one customer, styled from the layout tokens.
 */
@Composable
private fun GrigliaTile(details: CustomerWithDetails, onClick: () -> Unit) {
    val tokens = LocalLayoutStyleTokens.current
    val name = details.customer.fullName
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(tokens.corner),
        elevation = CardDefaults.cardElevation(defaultElevation = tokens.cardElevation),
        // Tonal tiles take a tinted container; the others stay on the plain surface.
        colors = if (tokens.tonalCards) CardDefaults.cardColors()
        else CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The avatar reuses the card's corner radius, so both keep the same shape when the
            // token changes.
            InitialsAvatar(name, size = 64.dp, fontSize = 24.sp, shape = RoundedCornerShape(tokens.corner))
            // Names longer than two lines end in an ellipsis. Each grid row is still as tall as
            // its tallest tile.
            Text(
                name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the first number is shown. A customer with no phones gets no number line, so
            // the tile is shorter.
            details.phones.firstOrNull()?.let {
                Text(
                    PhoneNumbers.pretty(it.e164),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

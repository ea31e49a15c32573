/*
 * Shows a search field whose text drives a repository query, with the matching customers listed
 * below it and a row of header actions above. Each change of the query builds a new flow from
 * repository.customers, collected with an empty list as its starting value, so the list is empty
 * until that flow's first result arrives. Tapping a row passes the customer id to onOpenCustomer,
 * and the settings and add buttons come from HomeActions.
 */
package it.brarotix.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.InitialsAvatar

/**
 * Ricerca smart: a minimal screen with the search field in the middle and the results under it.
 * The field sits lower while nothing is typed and moves up once the user searches.
 */
@Composable
fun RicercaHome(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: (() -> Unit)? = null,
) {
    // Held with plain remember, so the typed text is lost when the activity is recreated; keying
    // the flow below on it means each keystroke replaces the collected flow.
    var query by remember { mutableStateOf("") }
    // A blank query lists everyone, so the results are never hidden.
    val customers by remember(query) { repository.customers(query) }
        .collectAsStateWithLifecycle(emptyList())

    // statusBarsPadding keeps the header clear of the status bar, and imePadding shrinks the
    // column while the keyboard is open, so the weighted list gives up that space instead of being
    // covered.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // End arrangement pins the action buttons to the right edge of the full-width row.
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.End) {
            HomeActions(onOpenSettings, onNewCustomer)
        }
        // 96 dp of space while the query is empty and 8 dp from the first character typed,
        // including a single space; clearing the field moves it back down at once, with no
        // animation.
        Spacer(Modifier.height(if (query.isEmpty()) 96.dp else 8.dp))
        Text(
            stringResource(R.string.search_customer),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Light,
        )
        // Capped width, so on a tablet the field and the results stay a centred column.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(20.dp),
            placeholder = { Text(stringResource(R.string.search_placeholder)) },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(32.dp),
        )
        // weight(1f) gives the list the height left after the header, title and field, so the list
        // scrolls inside that space instead of growing the column past the screen.
        LazyColumn(Modifier.widthIn(max = 560.dp).fillMaxWidth().weight(1f)) {
            // Rows are keyed by customer id so they keep their state when the results change
            // order, and a repeated id would make LazyColumn throw. A customer with no phones gets
            // a null supporting line, so that row shows only the name.
            items(customers, key = { it.customer.id }) { c ->
                ListItem(
                    headlineContent = { Text(c.customer.fullName) },
                    supportingContent = c.phones.firstOrNull()?.let { p -> { Text(PhoneNumbers.pretty(p.e164)) } },
                    leadingContent = { InitialsAvatar(c.customer.fullName, size = 40.dp, fontSize = 15.sp) },
                    modifier = Modifier.clickable { onOpenCustomer(c.customer.id) },
                )
            }
        }
    }
}

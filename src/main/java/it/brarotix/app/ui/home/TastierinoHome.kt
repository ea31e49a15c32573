/*
 * Dial-pad home screen that narrows the customer list as the user types digits. TastierinoHome
 * owns the only mutable state, the typed query: Keypad turns each DialButton tap into a key
 * string, onKey edits the query, and each new query fetches a new flow from repository.customers.
 * That flow is collected into the list that DialerMatches renders with one DialerMatchRow per
 * customer. BoxWithConstraints picks between a side-by-side and a stacked arrangement of the same
 * four pieces, and DialRows is the fixed key table shared by every Keypad.
 */
package it.brarotix.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.InitialsAvatar

/**
 * Four rows of three keys, laid out like a phone pad. The bottom row mixes "+", "0" and the
 * backspace symbol, which onKey and DialButton both treat as a command rather than text.
 */
private val DialRows = listOf(
    listOf(DialKey("1"), DialKey("2", "ABC"), DialKey("3", "DEF")),
    listOf(DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO")),
    listOf(DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ")),
    listOf(DialKey("+"), DialKey("0"), DialKey("⌫")),
)

/**
 * Tastierino (dial pad) home. Typed digits filter the customers of [repository];
 * tapping a match calls [onOpenCustomer]. The header offers the settings and, when
 * [onNewCustomer] is given, a new-customer button.
 */
@Composable
fun TastierinoHome(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: (() -> Unit)? = null,
) {
    // Held with remember, so the typed query survives recomposition but not recreation of the
    // composition.
    var query by remember { mutableStateOf("") }
    // Keying remember on query builds a fresh flow for each edit, so collection restarts against
    // the new filter. Collection pauses while the lifecycle is below STARTED, the library default.
    val customers by remember(query) {
        repository.customers(query)
    }.collectAsStateWithLifecycle(initialValue = emptyList())

    // Created once, yet it reads and writes query through the delegated state, so it always sees
    // the current text. Example: "39" plus backspace gives "3"; backspace on "" is ignored; "+" is
    // appended literally, giving "3+".
    val onKey: (String) -> Unit = remember {
        { d ->
            if (d == "⌫") {
                if (query.isNotEmpty()) query = query.dropLast(1)
            } else {
                query += d
            }
        }
    }

    // Side-by-side layout when the window is wider than tall and at least 640dp wide.
    BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding()) {
        // Example: 900×600dp gives the side-by-side layout; 700×800dp is taller than wide and
        // stacks; 600×400dp is wider than tall but under 640dp and also stacks.
        val sideBySide = maxWidth > maxHeight && maxWidth >= 640.dp

        Column(Modifier.fillMaxSize()) {
            // The header sits above both layouts, so the settings and new-customer actions stay in
            // the same place whichever layout is chosen.
            DialerHeader(onOpenSettings, onNewCustomer)
            if (sideBySide) {
                // Search on the left, keypad on the right (keypad kept on a sane width).
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    // Equal weights split the row in half between this search column and the
                    // keypad column.
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        NumberDisplay(query)
                        // weight(1f) lets the match list take whatever height the number display
                        // leaves.
                        DialerMatches(customers, onOpenCustomer, Modifier.weight(1f))
                    }
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The 460dp cap stops the keypad from stretching its buttons apart across
                        // a wide half-screen.
                        Keypad(
                            onKey,
                            modifier = Modifier
                                .widthIn(max = 460.dp)
                                .padding(horizontal = 24.dp),
                        )
                    }
                }
            } else {
                NumberDisplay(query)
                // Weighted so the list absorbs the spare height and pushes the keypad to the
                // bottom. Without it, a long list would crowd the keypad out.
                DialerMatches(customers, onOpenCustomer, Modifier.weight(1f))
                // Keypad at the bottom, like a phone app.
                Keypad(
                    onKey,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun DialerHeader(onOpenSettings: () -> Unit, onNewCustomer: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // When there is no new-customer action, a 48dp spacer stands in for it. It matches the
        // settings IconButton's width, so the weighted title stays centred.
        if (onNewCustomer != null) {
            IconButton(onClick = onNewCustomer) { Icon(Icons.Filled.PersonAdd, stringResource(R.string.new_customer)) }
        } else {
            Spacer(Modifier.width(48.dp))
        }
        Text(
            text = stringResource(R.string.dial),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f)
        )
        // Mirror of the new button to center the title, plus the settings access.
        IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, stringResource(R.string.settings)) }
    }
}

@Composable
private fun NumberDisplay(query: String) {
    // The query only ever holds key strings, so it is blank only when empty. The placeholder is
    // then shown in the dimmer onSurfaceVariant colour.
    Text(
        text = query.ifBlank { stringResource(R.string.type_a_number) },
        style = MaterialTheme.typography.headlineMedium,
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.Bold,
        // Monospace: the number aligns digit by digit vertically while typing.
        fontFamily = FontFamily.Monospace,
        color = if (query.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

@Composable
private fun DialerMatches(
    customers: List<CustomerWithDetails>,
    onOpenCustomer: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // Items are keyed by customer id, so rows keep their identity as the filter changes. The
        // ids must be unique within the list, or LazyColumn rejects them.
        items(
            customers,
            { it.customer.id },
        ) { dialerCustomer ->
            DialerMatchRow(dialerCustomer) { onOpenCustomer(dialerCustomer.customer.id) }
        }
    }
}

@Composable
private fun Keypad(onKey: (String) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in DialRows) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                for (key in row) {
                    // Sends key.digit as it stands, so the backspace key sends its symbol and
                    // onKey decides to delete.
                    DialButton(key) { onKey(key.digit) }
                }
            }
        }
    }
}

@Composable
private fun DialButton(key: DialKey, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.size(74.dp),
    ) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The backspace key draws only its symbol and never a letters line.
            if (key.digit == "⌫") {
                Text("⌫", fontSize = 26.sp, fontWeight = FontWeight.Medium)
            } else {
                Text(
                    key.digit,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Keys with an empty letters value show just the digit, centred alone in the
                // circle.
                if (key.letters.isNotEmpty()) {
                    Text(
                        key.letters,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun DialerMatchRow(customer: CustomerWithDetails, onClick: () -> Unit) {
    val c = customer.customer
    // Only the first phone is shown. A customer with no phones gets a row with the name alone.
    val phone = customer.phones.firstOrNull()
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(4.dp, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The avatar is drawn from the full name, the same text shown beside it.
        InitialsAvatar(c.fullName, 44.dp)
        Column(Modifier.weight(1f)) {
            Text(c.fullName, style = MaterialTheme.typography.titleMedium)
            phone?.let {
                // The number is shown monospaced, like the typed query in NumberDisplay, so the
                // two line up digit by digit.
                Text(
                    PhoneNumbers.pretty(it.e164),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

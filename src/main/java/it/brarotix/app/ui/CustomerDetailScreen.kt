/*
 * Shows one customer's sheet from two repository flows, the customer with details and its orders,
 * both kept per customerId so a new id starts fresh flows. CustomerDetail builds the top-bar
 * actions and the scrolling body once and places them by DetailStyle: a Scaffold page, a
 * full-screen surface or DetailOverlay. DetailBody keeps the order being edited in local state and
 * opens OrderDialog; adding, changing and deleting orders go to the repository in coroutines, and
 * the list on screen changes only through the orders flow.
 */
package it.brarotix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.ui.components.CustomerFieldsColumn
import it.brarotix.app.ui.components.InitialsAvatar
import it.brarotix.app.ui.components.centsToEuroInput
import it.brarotix.app.ui.components.euroToCents
import it.brarotix.app.ui.components.formatDate
import it.brarotix.app.ui.components.formatMoney
import it.brarotix.app.ui.style.DetailStyle
import kotlinx.coroutines.launch

/**
 * A customer's sheet: fields, phones and orders (add, change, delete), with print, edit and back.
 * FULL_PAGE is a page with a top bar; the other styles draw over whatever is below them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerDetail(
    repo: CustomerRepository,
    customerId: Long,
    style: DetailStyle,
    onEdit: (Long) -> Unit,
    onBack: () -> Unit,
    onPrintOrders: (CustomerWithDetails, List<OrderRecord>) -> Unit,
) {
    // Null until the customer loads, and again once it is deleted.
    val details by remember(customerId) { repo.observe(customerId) }.collectAsStateWithLifecycle(null)
    // An empty list until the first emission, so the orders section is blank while loading.
    val orders by remember(customerId) { repo.orders(customerId) }.collectAsStateWithLifecycle(emptyList())
    // An overlay closes on system back; the page leaves back to the navigation.
    BackHandler(enabled = style != DetailStyle.FULL_PAGE, onBack = onBack)

    // Built once and passed either to the TopAppBar or to DetailBar; it draws no buttons until the
    // customer has loaded.
    val actions: @Composable RowScope.() -> Unit = {
        details?.let { d ->
            // Print hands over the orders not printed yet, newest first, as the call pop-up does.
            IconButton(onClick = { onPrintOrders(d, orders.filter { it.printedAt == null }) }) { Icon(Icons.Filled.Print, stringResource(R.string.print)) }
            // Edit hands over only the id; the caller opens the editor.
            IconButton(onClick = { onEdit(d.customer.id) }) { Icon(Icons.Filled.Edit, stringResource(R.string.edit)) }
        }
    }
    // Each layout gives the body its own modifier: padding and full size on the page, weight(1f)
    // on the full screen, a non-filling weight in the overlay.
    val body: @Composable (Modifier) -> Unit = { modifier -> DetailBody(repo, details, orders, modifier) }

    // FULL_PAGE and FULLSCREEN are handled here; every other style goes to DetailOverlay.
    when (style) {
        // The Scaffold padding keeps the body clear of the top bar.
        DetailStyle.FULL_PAGE -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.customer_sheet)) },
                    navigationIcon = { BackIcon(onBack) },
                    actions = actions,
                )
            },
        ) { padding -> body(Modifier.padding(padding).fillMaxSize()) }
        // The surface covers the whole screen; only the status bar is padded below.
        DetailStyle.FULLSCREEN -> Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                DetailBar(onBack, actions)
                // weight(1f) gives the body all the height under the bar, so it scrolls inside
                // that space.
                body(Modifier.weight(1f))
            }
        }
        else -> DetailOverlay(style, onBack, actions, body)
    }
}

/** A window in the middle or a panel on one side, over a scrim that dims the screen below. */
@Composable
private fun DetailOverlay(
    style: DetailStyle,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    body: @Composable (Modifier) -> Unit,
) {
    // Side panels take most of the width (at most 440dp), top and bottom panels three quarters of
    // the height; only the edge facing the screen is rounded.
    val side = Modifier.widthIn(max = 440.dp).fillMaxWidth(0.85f).fillMaxHeight()
    // Used by the top and bottom panels: full width and three quarters of the height.
    val band = Modifier.fillMaxWidth().fillMaxHeight(0.75f)
    val r = 24.dp
    // One when picks the alignment inside the scrim, the size modifier and the shape together.
    val (align, size, shape) = when (style) {
        // Worked example for side panels: widthIn caps the available width first, then 0.85 of it
        // is taken, so a 400dp window gives 340dp and a 1000dp window 0.85 × 440 = 374dp.
        DetailStyle.PANEL_RIGHT -> Triple(Alignment.CenterEnd, side, RoundedCornerShape(topStart = r, bottomStart = r))
        DetailStyle.PANEL_LEFT -> Triple(Alignment.CenterStart, side, RoundedCornerShape(topEnd = r, bottomEnd = r))
        DetailStyle.PANEL_BOTTOM -> Triple(Alignment.BottomCenter, band, RoundedCornerShape(topStart = r, topEnd = r))
        DetailStyle.PANEL_TOP -> Triple(Alignment.TopCenter, band, RoundedCornerShape(bottomStart = r, bottomEnd = r))
        // CENTER_POPUP; the page and the full screen never come here.
        else -> Triple(
            Alignment.Center,
            Modifier.padding(24.dp).widthIn(max = 560.dp).heightIn(max = 720.dp),
            RoundedCornerShape(28.dp),
        )
    }
    // The scrim covers the system bars too; the window stays clear of them.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).systemBarsPadding(),
        contentAlignment = align,
    ) {
        // The size modifier goes on the Surface itself, so shape and 8dp shadow follow the chosen
        // size.
        Surface(size, shape = shape, shadowElevation = 8.dp) {
            Column {
                DetailBar(onBack, actions)
                // weight with fill = false lets the body use the height left under the bar but
                // stay as short as its content, so a short sheet in the centre popup doesn't
                // stretch to 720dp.
                body(Modifier.weight(1f, fill = false))
            }
        }
    }
}

/** The close button, the title and the actions, for the styles without a top app bar. */
@Composable
private fun DetailBar(onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // Shared bar for the full-screen and overlay styles.
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.Close, stringResource(R.string.dismiss)) }
        Text(
            stringResource(R.string.customer_sheet),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        // The title takes the spare width, which pushes the actions to the row's end.
        actions()
    }
}

/**
 * Draws nothing until the customer is loaded; owns the order dialog's state.
 */
@Composable
private fun DetailBody(
    repo: CustomerRepository,
    details: CustomerWithDetails?,
    orders: List<OrderRecord>,
    modifier: Modifier,
) {
    // The scope belongs to this composition; leaving the screen cancels order saves still running.
    val scope = rememberCoroutineScope()
    // The order in the dialog: null when it is closed, one with id 0 for a new order.
    var editing by remember { mutableStateOf<OrderRecord?>(null) }
    // Scope and editing are remembered before this return, so they stay in the composition while
    // details is null; the dialog is not drawn then.
    val d = details ?: return
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // 64dp avatar and 24sp initials, the large size for the sheet's heading.
            InitialsAvatar(d.customer.fullName, size = 64.dp, fontSize = 24.sp)
            Text(d.customer.fullName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // The name is already in the heading, so the fields column leaves it out.
        CustomerFieldsColumn(d, showName = false)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.orders_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Opens the dialog on an empty order of this customer; its other fields take
            // OrderRecord's defaults.
            TextButton(onClick = { editing = OrderRecord(customerId = d.customer.id, summary = "") }) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text(stringResource(R.string.add_order))
            }
        }
        // Orders are cards in the same scrolling column, in the order the flow gives them, and are
        // all composed at once.
        orders.forEach { order ->
            OrderRow(order, onEdit = { editing = order }, onDelete = { scope.launch { repo.deleteOrder(order) } })
        }
    }
    // The dialog sits outside the Column, so it doesn't scroll; editing is cleared before the save
    // is launched, so it closes at once.
    editing?.let { order ->
        OrderDialog(order, onDismiss = { editing = null }) { saved ->
            editing = null
            // addOrder stamps the date of a new order.
            scope.launch { if (saved.id == 0L) repo.addOrder(saved) else repo.updateOrder(saved) }
        }
    }
}

@Composable
private fun OrderRow(order: OrderRecord, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // No end padding: the icon buttons bring their own touch area.
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the spare width and keeps both buttons at the end.
            Column(Modifier.weight(1f)) {
                Text(formatDate(order.date), style = MaterialTheme.typography.labelSmall)
                Text(order.summary, style = MaterialTheme.typography.bodyMedium)
                // The total is stored in cents and formatted by formatMoney.
                Text(formatMoney(order.totalCents), fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, stringResource(R.string.edit_order)) }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, stringResource(R.string.delete_order)) }
        }
    }
}

/** Summary and amount in euro of a new or an existing order; a blank summary can't be saved. */
@Composable
private fun OrderDialog(order: OrderRecord, onDismiss: () -> Unit, onSave: (OrderRecord) -> Unit) {
    // Both fields are read from the order once, when the dialog enters the composition; after that
    // only typing changes them.
    var summary by remember { mutableStateOf(order.summary) }
    // The amount is edited as text and turned back into cents only on save.
    var amount by remember { mutableStateOf(centsToEuroInput(order.totalCents)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (order.id == 0L) R.string.new_order else R.string.edit_order)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The summary field is multi-line; only blankness blocks saving.
                OutlinedTextField(
                    value = summary,
                    onValueChange = { summary = it },
                    label = { Text(stringResource(R.string.order_summary)) },
                )
                // The decimal keyboard is only a hint; euroToCents converts whatever text is there
                // on save.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = { Text(stringResource(R.string.order_amount)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(order.copy(summary = summary.trim(), totalCents = euroToCents(amount))) },
                enabled = summary.isNotBlank(),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

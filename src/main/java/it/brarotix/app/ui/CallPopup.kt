/*
 * Shows the incoming-call screen in one of five layouts and routes the user's choice back through
 * callbacks. CallPopup settles on a style and hands the same call and the same four callbacks to
 * one private renderer. Every renderer branches on call.customer. When a record is present, it
 * shows the name, CallDetails and the open and print actions. When it is null, it shows the
 * unknown-caller labels, UnknownBlock and an add action. Four renderers share PopupActions for
 * their buttons, while the banner lays out its own. Nothing here holds state apart from remembered
 * scroll positions, and every decision is passed upward through the callbacks.
 */
package it.brarotix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.brarotix.app.IncomingCallUi
import it.brarotix.app.R
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.CustomerFieldsColumn
import it.brarotix.app.ui.components.InitialsAvatar
import it.brarotix.app.ui.components.RecentOrdersReadOnly
import it.brarotix.app.ui.components.UnknownBlock
import it.brarotix.app.ui.components.avatarColor
import it.brarotix.app.ui.layout.LayoutStyle
import it.brarotix.app.ui.style.CallStyle

/**
 * The incoming-call pop-up. AUTO picks a style from the layout; any other selected style ignores the layout.
 */
@Composable
fun CallPopup(
    call: IncomingCallUi,
    callStyle: CallStyle,
    layout: LayoutStyle,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    // Only AUTO consults the layout. For example, BOLD with any layout stays BOLD, while AUTO
    // becomes whatever CallStyle.forLayout returns for that layout.
    val style = if (callStyle == CallStyle.AUTO) CallStyle.forLayout(layout) else callStyle
    when (style) {
        CallStyle.CENTER_CARD -> ModernCallPopup(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint)
        CallStyle.PHONE_SCREEN -> PhoneCallPopup(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint)
        CallStyle.TOP_BANNER -> BannerCallPopup(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint)
        CallStyle.BOLD -> BoldCallPopup(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint)
        // AUTO is listed here even though the line above normally replaces it. If forLayout itself
        // returned AUTO, the classic full-record screen would be shown.
        CallStyle.FULL_RECORD, CallStyle.AUTO -> ClassicCallPopup(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint)
    }
}

/** The caller's number, pretty-printed, or a "withheld" label when there is none. */
@Composable
private fun numberText(call: IncomingCallUi): String {
    // The fallback depends on ifBlank, so any blank result from PhoneNumbers.pretty, not only an
    // empty one, shows the localized withheld label.
    val pretty = PhoneNumbers.pretty(call.rawNumber)
    // Because the label comes from stringResource, this helper must be annotated @Composable and
    // can only be called during composition.
    return pretty.ifBlank { stringResource(R.string.withheld_number) }
}

/** A found customer's fields and recent orders. */
@Composable
private fun CallDetails(details: CustomerWithDetails, readOnly: Boolean) {
    // Both pieces are emitted straight into the caller's Column without a wrapper, so the caller's
    // spacedBy arrangement sets the gap between the fields and the orders.
    CustomerFieldsColumn(details, readOnly)
    RecentOrdersReadOnly(details.orders)
}

// ===================================================== Classic — header, record, actions ========================

@Composable
private fun ClassicCallPopup(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    // The classic layout fills the screen with three parts: a primary-coloured header, a scrolling
    // record in the middle, and a fixed action row at the bottom.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // The status-bar inset is applied to the whole column, so the header starts below the
        // status bar and the outer surface colour fills the area behind it.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(color = MaterialTheme.colorScheme.primary) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp)) {
                    Text(text = stringResource(R.string.incoming_call),
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f),
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    // The nested safe calls fall back to the localized unknown label whenever no
                    // record was found for the number.
                    Text(
                        text = call.customer?.customer?.fullName ?: stringResource(R.string.unknown_customer),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(text = numberText(call), color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.92f),
                        style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace)
                }
            }

            // weight(1f) comes before verticalScroll, so this column takes only the height left
            // over after the header and PopupActions. The buttons therefore stay on screen however
            // long the record is. Because padding comes after the scroll, it scrolls along with
            // the content.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                val details = call.customer
                // The classic screen shows the record with readOnly = true. The Modern, Bold and
                // Banner layouts pass false.
                if (details != null) CallDetails(details, readOnly = true) else UnknownBlock(call.rawNumber)
            }

            PopupActions(
                call, onDismiss, onAddCustomer, onOpenCustomer, onPrint,
                modifier = Modifier.padding(20.dp),
            )
        }
    }
}

// ===================================================== Modern — centred rounded "card" pop-up ====================

@Composable
private fun ModernCallPopup(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    // The "?" fallback is used only for the avatar initials. The visible name line uses the
    // localized unknown label instead.
    val name = call.customer?.customer?.fullName ?: "?"
    // A 55% black scrim covers the whole screen behind the card. It has no click handler, so
    // tapping outside the card does not dismiss the pop-up.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 520×640 dp, so on large screens it stays a centred dialog rather
        // than stretching to the edges.
        Card(
            modifier = Modifier.padding(24.dp).widthIn(max = 520.dp).heightIn(max = 640.dp),
            shape = RoundedCornerShape(28.dp),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.incoming_call).uppercase(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(12.dp))
                InitialsAvatar(name, size = 84.dp, fontSize = 30.sp)
                Spacer(Modifier.height(12.dp))
                Text(call.customer?.customer?.fullName ?: stringResource(R.string.unknown_customer),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(numberText(call), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(16.dp))

                // weight(1f, fill = false) lets this column shrink to its content when the record
                // is short. When the record is long, the column is limited to the space left
                // inside the 640 dp card and scrolls, which keeps PopupActions visible.
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // CallDetails returns Unit, which is not null, so the elvis branch runs only
                    // when call.customer is null.
                    call.customer?.let { CallDetails(it, readOnly = false) } ?: UnknownBlock(call.rawNumber)
                }

                Spacer(Modifier.height(16.dp))
                PopupActions(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint,
                    modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// ===================================================== Phone — gradient incoming-call screen =====================

@Composable
private fun PhoneCallPopup(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    // As in the other layouts, "?" only feeds the avatar. The header name below falls back to the
    // shorter unknown_short label rather than unknown_customer.
    val name = call.customer?.customer?.fullName ?: "?"
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header: a primary-to-container gradient with the caller's avatar, name and number.
            Box(
                modifier = Modifier.fillMaxWidth().background(
                    Brush.verticalGradient(
                        listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer),
                    ),
                ).statusBarsPadding().padding(vertical = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // statusBarsPadding follows background in the Box's modifier chain, so the
                // gradient is drawn behind the status bar while this column starts below it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The ellipsis is appended in code, so it is added in every language after the
                    // translated label.
                    Text(stringResource(R.string.incoming_call) + "…", color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    InitialsAvatar(name, size = 104.dp, fontSize = 38.sp)
                    Spacer(Modifier.height(16.dp))
                    Text(call.customer?.customer?.fullName ?: stringResource(R.string.unknown_short),
                        color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium)
                    Text(numberText(call), color = MaterialTheme.colorScheme.onPrimary, fontSize = 18.sp,
                        fontFamily = FontFamily.Monospace)
                }
            }

            // The caller's record and the actions, on a rounded sheet below the header.
            Surface(
                modifier = Modifier.fillMaxWidth().weight(1f),
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 8.dp,
            ) {
                // The sheet is split the same way as the classic body: the scrolling record takes
                // weight(1f) and the actions sit fixed at the sheet's bottom edge.
                Column(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        val details = call.customer
                        // Like the classic layout, this phone layout shows the record read-only.
                        if (details != null) CallDetails(details, readOnly = true) else UnknownBlock(call.rawNumber)
                    }
                    PopupActions(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint,
                        modifier = Modifier.padding(20.dp))
                }
            }
        }
    }
}

// ===================================================== Top banner ===============================================

@Composable
private fun BannerCallPopup(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    val name = call.customer?.customer?.fullName ?: "?"
    // The banner uses a lighter 35% scrim. As in the card layout, the scrim is not clickable, so
    // the close icon is the banner's only way to dismiss.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
        contentAlignment = Alignment.TopStart) {
        // The banner is full width, so aligning it TopCenter gives the same position as the Box's
        // TopStart default. Only its bottom corners are rounded.
        Surface(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 10.dp,
        ) {
            // The status-bar inset is applied inside the surface, so the banner's background
            // extends up behind the status bar while its content starts below it.
            Column(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InitialsAvatar(name, size = 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.incoming_call),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium)
                        Text(call.customer?.customer?.fullName
                            ?: stringResource(R.string.unknown_customer),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge)
                        Text(numberText(call), color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = FontFamily.Monospace)
                    }
                    // The close button takes the place of the Dismiss button that PopupActions
                    // supplies in the other layouts.
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
                }

                // The let block ends with a Row, which returns Unit rather than null, so the run
                // branch below executes exactly when call.customer is null.
                call.customer?.let { details ->
                    Spacer(Modifier.height(8.dp))
                    // The record is capped at 300 dp and scrolls beyond that, so a long order
                    // history cannot turn the banner into a full-screen sheet.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 300.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) { CallDetails(details, readOnly = false) }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // These buttons have no weight and are sized to their labels, unlike the
                        // equal-width buttons in PopupActions.
                        Button(onClick = { onOpenCustomer(details.customer.id) }) {
                            Icon(Icons.Default.Edit, null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.open))
                        }
                        OutlinedButton(onClick = { onPrint(details) }) {
                            Icon(Icons.Default.Print, null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.print))
                        }
                    }
                } ?: run {
                    Spacer(Modifier.height(8.dp))
                    UnknownBlock(call.rawNumber)
                    Spacer(Modifier.height(8.dp))
                    // The raw number is passed here, not the pretty-printed text from numberText.
                    // The same is true in PopupActions.
                    Button(onClick = { onAddCustomer(call.rawNumber) }) {
                        Text(stringResource(R.string.add_customer))
                    }
                }
            }
        }
    }
}

// ===================================================== Bold — large text, accent header =========================

@Composable
private fun BoldCallPopup(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
) {
    // The "?" fallback cannot reach avatarColor, because the tint below calls avatarColor only
    // when a customer exists, and then name is that customer's fullName.
    val name = call.customer?.customer?.fullName ?: "?"
    // Because the tint is derived from the name, the same known caller always gets the same header
    // colour across calls, as long as avatarColor is deterministic.
    val tint = if (call.customer != null) avatarColor(name) else MaterialTheme.colorScheme.primary
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header tinted per known caller; the theme primary for an unknown number.
            Box(modifier = Modifier.fillMaxWidth().background(tint)
                .statusBarsPadding()
                .padding(24.dp), contentAlignment = Alignment.TopStart) {
                // The header text is always white, whichever tint is behind it. Also,
                // statusBarsPadding follows background in the Box, so the tint reaches up behind
                // the status bar.
                Column {
                    Text(stringResource(R.string.incoming_call).uppercase(), color = Color.White.copy(alpha = .85f),
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(call.customer?.customer?.fullName ?: stringResource(R.string.unknown_customer),
                        color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    Text(numberText(call), color = Color.White.copy(alpha = 0.9f), fontSize = 20.sp,
                        fontFamily = FontFamily.Monospace)
                }
            }

            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Unlike the classic and phone layouts, this layout passes readOnly = false. The
                // elvis falls back to UnknownBlock only when there is no record, because
                // CallDetails returns Unit.
                call.customer?.let { CallDetails(it, readOnly = false) } ?: UnknownBlock(call.rawNumber)
            }

            PopupActions(call, onDismiss, onAddCustomer, onOpenCustomer, onPrint,
                modifier = Modifier.padding(20.dp))
        }
    }
}

/** The pop-up's action buttons: add, or open and print, plus dismiss. */
@Composable
private fun PopupActions(
    call: IncomingCallUi,
    onDismiss: () -> Unit,
    onAddCustomer: (String?) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onPrint: (CustomerWithDetails) -> Unit,
    modifier: Modifier = Modifier,
) = Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    // Every button in this row has weight(1f), so they share the width equally. A known caller
    // gets three thirds (Open, Print, Dismiss) and an unknown caller gets two halves (Add,
    // Dismiss).
    val details = call.customer
    if (details == null) {
        Button(onClick = { onAddCustomer(call.rawNumber) }, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.PersonAdd, contentDescription = null)
            Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.add_customer))
        }
    } else {
        // Only the customer's id is sent upward. The caller of onOpenCustomer has to look the
        // record up again from that id.
        Button(onClick = { onOpenCustomer(details.customer.id) }, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.Edit, contentDescription = null)
            Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.open))
        }
        // Print receives the whole CustomerWithDetails already loaded for this call, including its
        // orders, rather than an id.
        OutlinedButton(onClick = { onPrint(details) }, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.Print, contentDescription = null)
            Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.print))
        }
    }
    // Dismiss is added after the if/else, so it is always the last button whichever branch ran
    // above. The caller's modifier, usually padding, is applied before fillMaxWidth.
    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.dismiss)) }
}

/*
 * Edits one customer as local Compose state: a Customer copy, the balance as typed and a list of
 * PhoneField rows, filled once from repo.getById when an existing id is given. Every field change
 * replaces customer with a copy. Save checks the name, then passes the trimmed customer, the
 * balance in cents and the phone pairs to repo.save, and calls onDone only after that returns;
 * delete first asks in a dialog, then calls repo.delete and onDone. All repository calls run on
 * the screen's coroutine scope.
 */
package it.brarotix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.brarotix.app.R
import it.brarotix.app.data.Customer
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.PhoneNumbers
import it.brarotix.app.ui.components.centsToEuroInput
import it.brarotix.app.ui.components.euroToCents
import kotlinx.coroutines.launch

/**
 * Creates ([customerId] 0, with [initialPhone] as the first number when given) or edits a customer.
 * Save and delete go through [repo] and then call [onDone]; back calls [onDone] without saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerEditScreen(
    repo: CustomerRepository,
    customerId: Long,
    initialPhone: String?,
    onDone: () -> Unit,
) {
    // Tied to the screen: leaving before a save or delete ends cancels it, and onDone in that
    // coroutine then doesn't run.
    val scope = rememberCoroutineScope()
    // The customer as edited; its id and creation time carry over into the save.
    var customer by remember { mutableStateOf(Customer(fullName = "")) }
    // The balance is kept as typed and read as cents only on save.
    var balance by remember { mutableStateOf("") }
    // Starts with one row, empty when no phone is given; each PhoneField holds its own raw text
    // and label, written by the fields below.
    val phones = remember { mutableStateListOf(PhoneField(initialPhone.orEmpty())) }
    // Set by a failed save, cleared as soon as the name is typed in.
    var nameMissing by remember { mutableStateOf(false) }
    // True while the delete confirmation is open.
    var confirmDelete by remember { mutableStateOf(false) }

    // Runs once per customerId; a load that ends after typing has started replaces the typed
    // values.
    LaunchedEffect(customerId) {
        // A new customer, or an id no longer there, keeps the empty form.
        val d = (if (customerId == 0L) null else repo.getById(customerId)) ?: return@LaunchedEffect
        // Taking the stored customer keeps its id, so the save below updates it instead of adding
        // a new one.
        customer = d.customer
        balance = centsToEuroInput(d.customer.balanceCents)
        // Cleared first, so the row for initialPhone is dropped when an existing customer loads.
        phones.clear()
        // Stored numbers are shown in PhoneNumbers.pretty form, and a null label becomes an empty
        // field.
        phones.addAll(d.phones.map { PhoneField(PhoneNumbers.pretty(it.e164), it.label.orEmpty()) })
    }

    val save: () -> Unit = {
        // An empty name is not saved; the name field says why.
        if (customer.fullName.isBlank()) nameMissing = true
        else scope.launch {
            // Blank numbers don't normalize, so the repository drops them.
            repo.save(
                customer.copy(fullName = customer.fullName.trim(), balanceCents = euroToCents(balance)),
                phones.map { it.raw to it.label.ifBlank { null } },
            )
            // onDone waits for repo.save to return, so the caller gets control back only after the
            // save.
            onDone()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (customerId == 0L) R.string.new_customer else R.string.edit_customer)) },
                navigationIcon = { BackIcon(onDone) },
                actions = {
                    if (customerId != 0L) {
                        // Delete is offered only for an existing customer; a new one has nothing
                        // to delete.
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.delete_customer))
                        }
                    }
                    TextButton(onClick = save) { Text(stringResource(R.string.save)) }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Typing clears nameMissing at once, removing the error text.
            OutlinedTextField(
                value = customer.fullName,
                onValueChange = { customer = customer.copy(fullName = it); nameMissing = false },
                label = { Text(stringResource(R.string.field_name)) },
                isError = nameMissing,
                supportingText = if (nameMissing) {
                    { Text(stringResource(R.string.name_required)) }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Rows are numbered from 1 in their labels: index 0 shows as phone 1.
            phones.forEachIndexed { i, p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The number field gets weight 1.4 against 1 for the label, so about 58% of
                    // the width the remove button leaves.
                    OutlinedTextField(
                        value = p.raw,
                        onValueChange = { p.raw = it },
                        label = { Text(stringResource(R.string.phone_n, i + 1)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.weight(1.4f),
                    )
                    OutlinedTextField(
                        value = p.label,
                        onValueChange = { p.label = it },
                        label = { Text(stringResource(R.string.phone_label)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Removing the last row leaves no phone field until add is tapped; save then
                    // sends an empty list.
                    IconButton(onClick = { phones.remove(p) }) { Icon(Icons.Filled.Close, stringResource(R.string.remove_phone)) }
                }
            }
            // Adds an empty row at the end, built from PhoneField's defaults.
            TextButton(onClick = { phones.add(PhoneField()) }) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text(stringResource(R.string.add_phone))
            }
            // Optional fields go through FormField, which stores a blank value as null.
            FormField(R.string.field_address, customer.address) { customer = customer.copy(address = it) }
            FormField(R.string.field_postal_code, customer.postalCode, KeyboardType.Number) { customer = customer.copy(postalCode = it) }
            FormField(R.string.field_city, customer.city) { customer = customer.copy(city = it) }
            FormField(R.string.field_email, customer.email, KeyboardType.Email) { customer = customer.copy(email = it) }
            FormField(R.string.field_notes, customer.notes, singleLine = false) { customer = customer.copy(notes = it) }
            FormField(R.string.field_tags, customer.tags) { customer = customer.copy(tags = it) }
            FormField(R.string.field_delivery, customer.deliveryInstructions, singleLine = false) {
                customer = customer.copy(deliveryInstructions = it)
            }
            // The balance is a plain field, not a FormField, because it stays text until save
            // converts it.
            OutlinedTextField(
                value = balance,
                onValueChange = { balance = it },
                label = { Text(stringResource(R.string.field_balance_euro)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
            // The birthday is kept as free text, like the other optional fields.
            FormField(R.string.field_birthday, customer.birthday) { customer = customer.copy(birthday = it) }
        }
    }

    // The question shows the name as edited now, not as stored.
    if (confirmDelete) {
        // Confirming closes the dialog before the delete is launched; onDone follows repo.delete
        // in the same coroutine.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(stringResource(R.string.delete_customer_confirm, customer.fullName)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { repo.delete(customer); onDone() }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** An optional text field of the customer: a blank value is stored as null (unknown). */
@Composable
private fun FormField(
    label: Int,
    value: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    onChange: (String?) -> Unit,
) {
    // Worked example: typing a single space sends null, and value.orEmpty() then redraws the field
    // empty.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = { onChange(it.ifBlank { null }) },
        label = { Text(stringResource(label)) },
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

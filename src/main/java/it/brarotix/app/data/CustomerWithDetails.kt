package it.brarotix.app.data

/** Anagrafica completa di un cliente: i dati, i telefoni e lo storico ordini. */
data class CustomerWithDetails(
    val customer: Customer,
    val phones: List<CustomerPhone> = emptyList(),
    val orders: List<OrderRecord> = emptyList()
)

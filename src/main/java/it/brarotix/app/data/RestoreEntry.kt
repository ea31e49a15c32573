package it.brarotix.app.data

/** Voce di ripristino: un cliente con i suoi telefoni e ordini. */
data class RestoreEntry(
    val customer: Customer,
    val phones: List<CustomerPhone>,
    val orders: List<OrderRecord>
)

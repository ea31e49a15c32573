package it.brarotix.app.data

import androidx.room.Embedded
import androidx.room.Relation

/** Anagrafica completa di un cliente: i dati, i telefoni e lo storico ordini. */
data class CustomerWithDetails(
    @Embedded val customer: Customer,
    @Relation(parentColumn = "id", entityColumn = "customerId")
    val phones: List<CustomerPhone> = emptyList(),
    @Relation(parentColumn = "id", entityColumn = "customerId")
    val orders: List<OrderRecord> = emptyList()
)

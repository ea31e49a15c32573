package it.brarotix.app.data

import kotlinx.coroutines.flow.Flow

/** Logica orchestrata sopra il Dao (normalizzazione numeri, upsert, timestamp). */
class CustomerRepository(private val dao: CustomerDao) {

    /**
     * A blank query lists everyone. Otherwise the trimmed text, wrapped in %, goes to search as the
     * LIKE pattern, so it matches anywhere in a name, an address or a number.
     */
    fun customers(query: String): Flow<List<CustomerWithDetails>> =
        if (query.isBlank()) dao.observeAll() else dao.search("%${query.trim()}%")

    suspend fun getById(id: Long): CustomerWithDetails? = dao.getById(id)

    fun observe(id: Long): Flow<CustomerWithDetails?> = dao.observeById(id)

    fun orders(customerId: Long): Flow<List<OrderRecord>> = dao.observeOrders(customerId)

    suspend fun updateCustomerRow(customer: Customer) {
        dao.updateCustomer(customer.copy(updatedAt = System.currentTimeMillis()))
    }

    /** Cliente associato a un numero in arrivo. */
    suspend fun findByCallerId(rawNumber: String?): CustomerWithDetails? {
        val e164 = PhoneNumbers.normalize(rawNumber) ?: return null
        return dao.findByPhone(e164)
    }

    suspend fun save(
        customer: Customer,
        phoneEntries: List<Pair<String, String?>>
    ): Long {
        val now = System.currentTimeMillis()
        // Entries whose number does not normalize are silently dropped with their label. Of two
        // entries that normalize to the same number only the first is kept, as the unique index
        // would roll back the whole save.
        val normalized = phoneEntries.mapNotNull { (raw, label) ->
            PhoneNumbers.normalize(raw)?.let { CustomerPhone(customerId = customer.id, e164 = it, label = label) }
        }.distinctBy { it.e164 }
        // Id 0 marks an unsaved customer. Both timestamps get the same now.
        return if (customer.id == 0L) {
            // Insert + numeri in una transazione: niente cliente senza telefoni.
            dao.insertCustomerWithPhones(
                customer.copy(createdAt = now, updatedAt = now),
                normalized
            )
        } else {
            // Update + replace dei numeri in una transazione (vedi updateCustomerWithPhones).
            dao.updateCustomerWithPhones(customer.copy(updatedAt = now), normalized)
            // Update returns no key, so the existing id is returned.
            customer.id
        }
    }

    suspend fun delete(customer: Customer) = dao.deleteCustomer(customer)

    /** Svuota la rubrica. */
    suspend fun clearAll() = dao.deleteAllCustomers()

    /** Ripristino da backup: rimpiazza l'intera rubrica. */
    suspend fun replaceAll(entries: List<RestoreEntry>) = dao.replaceAll(entries)

    /**
     * Date 0 means unset and is stamped with the current time.
     */
    suspend fun addOrder(order: OrderRecord): Long =
        dao.insertOrder(order.copy(date = if (order.date == 0L) System.currentTimeMillis() else order.date))

    suspend fun updateOrder(order: OrderRecord) = dao.updateOrder(order)

    suspend fun deleteOrder(order: OrderRecord) = dao.deleteOrder(order)

    suspend fun markOrdersPrinted(ids: List<Long>, at: Long = System.currentTimeMillis()) {
        // An empty list skips the database call.
        if (ids.isNotEmpty()) dao.markOrdersPrinted(ids, at)
    }
}

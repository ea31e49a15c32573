package it.brarotix.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {

    @Insert
    suspend fun insertCustomer(customer: Customer): Long

    @Insert
    suspend fun insertPhones(phones: List<CustomerPhone>)

    /**
     * Inserisce il cliente e tutti i suoi numeri in UNA transazione (Room
     * `@Transaction`): se insertPhones fallisce a metà, rollback anche del
     * cliente.
     */
    @Transaction
    suspend fun insertCustomerWithPhones(customer: Customer, phones: List<CustomerPhone>): Long {
        val id = insertCustomer(customer)
        // Phones get the generated id, replacing whatever customerId the caller set (the
        // repository passes 0 for new customers), so they point at the new row.
        if (phones.isNotEmpty()) insertPhones(phones.map { it.copy(customerId = id) })
        return id
    }

    @Update
    suspend fun updateCustomer(customer: Customer)

    /**
     * Aggiorna il cliente E rimpiazza tutti i suoi numeri in UNA transazione:
     * se insertPhones fallisce a metà (o update solleva), rollback di tutto
     * invece di numeri cancellati e non reinseriti.
     */
    @Transaction
    suspend fun updateCustomerWithPhones(customer: Customer, phones: List<CustomerPhone>) {
        updateCustomer(customer)
        // Old numbers are deleted before the insert. Otherwise the unique (customerId, e164) index
        // would reject numbers that are kept.
        deletePhonesFor(customer.id)
        if (phones.isNotEmpty()) insertPhones(phones)
    }

    @Delete
    suspend fun deleteCustomer(customer: Customer)

    /** I numeri si rimuovono a cascata grazie alla foreign key sul DB. */
    @Query("DELETE FROM customers")
    suspend fun deleteAllCustomers()

    @Query("DELETE FROM customer_phones WHERE customerId = :customerId")
    suspend fun deletePhonesFor(customerId: Long)

    @Transaction
    @Query("SELECT * FROM customers WHERE id = :id")
    suspend fun getById(id: Long): CustomerWithDetails?

    @Transaction
    @Query("SELECT * FROM customers WHERE id = :id")
    fun observeById(id: Long): Flow<CustomerWithDetails?>

    /** Ordini di un cliente, dal più recente. */
    @Query("SELECT * FROM order_records WHERE customerId = :customerId ORDER BY date DESC")
    fun observeOrders(customerId: Long): Flow<List<OrderRecord>>

    /** Ricerca per nome, indirizzo o numero (LIKE). */
    @Transaction
    @Query(
        """
        SELECT DISTINCT c.* FROM customers c
        LEFT JOIN customer_phones p ON p.customerId = c.id
        WHERE c.fullName LIKE :query
           OR c.address LIKE :query
           OR p.e164 LIKE :query
        ORDER BY c.updatedAt DESC
        """
    )
    /**
     * The pattern is used as given, with no % added. DISTINCT keeps a customer with several
     * matching phones to one row.
     */
    fun search(query: String): Flow<List<CustomerWithDetails>>

    @Transaction
    @Query("SELECT * FROM customers ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<CustomerWithDetails>>

    /** Risolve il numero di un chiamante al cliente (null = chiamante sconosciuto). */
    @Transaction
    @Query(
        """
        SELECT c.* FROM customers c
        JOIN customer_phones p ON p.customerId = c.id
        WHERE p.e164 = :e164
        LIMIT 1
        """
    )
    /**
     * One number may belong to several customers, and LIMIT 1 without ORDER BY returns just one of
     * them, which one is unspecified.
     */
    suspend fun findByPhone(e164: String): CustomerWithDetails?

    @Insert
    suspend fun insertOrder(order: OrderRecord): Long

    /**
     * Rimpiazza il contenuto dell'app in UNA transazione: se un insert
     * fallisce il rollback ripristina i dati precedenti invece di lasciare
     * l'app svuotata a metà.
     */
    @Transaction
    suspend fun replaceAll(entries: List<RestoreEntry>) {
        // Deleting customers cascades to their phones through the foreign key, so the restored
        // phones do not collide with the old ones.
        deleteAllCustomers()
        entries.forEach { entry ->
            val customerId = insertCustomer(entry.customer)
            if (entry.phones.isNotEmpty()) {
                insertPhones(entry.phones.map { it.copy(customerId = customerId) })
            }
            entry.orders.forEach { order ->
                insertOrder(order.copy(customerId = customerId, printedAt = order.printedAt ?: order.date))
            }
        }
    }

    @Update
    suspend fun updateOrder(order: OrderRecord)

    @Delete
    suspend fun deleteOrder(order: OrderRecord)

    @Query("UPDATE order_records SET printedAt = :at WHERE id IN (:ids)")
    suspend fun markOrdersPrinted(ids: List<Long>, at: Long)
}

/*
 * Exercises the repository's save, update, delete, search, caller lookup and whole-book replace on
 * a database that freshContainer empties first. The names helper returns the full names from the
 * first list emitted by a search flow.
 */
package it.brarotix.app.data

import it.brarotix.app.freshContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerRepositoryTest {
    private val repo = freshContainer().repository

    private fun names(query: String) = runBlocking { repo.customers(query).first().map { it.customer.fullName } }

    @Test fun saveUpdateDeleteWithPhonesAndOrders() = runBlocking {
        // Raw numbers with spaces are stored in E.164 form, in the order given, with their labels.
        val id = repo.save(Customer(fullName = "Mario Rossi"), listOf("02 1234 5678" to "Fisso", "340 111 2223" to null))
        repo.addOrder(OrderRecord(customerId = id, summary = "Pane"))
        val saved = repo.getById(id)!!
        assertEquals(listOf("+390212345678", "+393401112223"), saved.phones.map { it.e164 })
        assertEquals("Pane", saved.orders.single().summary)

        // Saving the same customer again with a new phone list replaces the old phones instead of
        // adding to them, as the single remaining pair shows.
        repo.save(saved.customer.copy(city = "Milano"), listOf("3401112223" to "Cellulare"))
        val updated = repo.getById(id)!!
        assertEquals("Milano", updated.customer.city)
        assertEquals(listOf("+393401112223" to "Cellulare"), updated.phones.map { it.e164 to it.label })

        // Deleting the customer also removes their orders and their number from the caller lookup.
        repo.delete(updated.customer)
        assertNull(repo.getById(id))
        assertEquals(emptyList<OrderRecord>(), repo.orders(id).first())
        assertNull(repo.findByCallerId("3401112223"))
    }

    @Test fun searchByPartOfNameOrNumberAndCallerLookup() = runBlocking {
        repo.save(Customer(fullName = "Mario Rossi", address = "Via Roma 1"), listOf("0212345678" to null))
        repo.save(Customer(fullName = "Giulia Bianchi"), listOf("0119876543" to null))
        assertEquals(listOf("Mario Rossi"), names("Mario"))
        // Matches the address as well as the name, ignoring case.
        assertEquals(listOf("Mario Rossi"), names("roma"))
        // A run of digits from the middle of a stored number is enough to find it.
        assertEquals(listOf("Giulia Bianchi"), names("98765"))
        // A blank query, spaces included, lists every customer.
        assertEquals(2, names(" ").size)
        // The caller number is normalized before lookup, so spaces and the +39 prefix still match
        // the stored number.
        assertEquals("Giulia Bianchi", repo.findByCallerId("+39 011 987 6543")!!.customer.fullName)
        assertNull(repo.findByCallerId("3339998877"))
        assertNull(repo.findByCallerId(null))
    }

    @Test fun replaceAllSwapsTheWholeBook() = runBlocking {
        repo.save(Customer(fullName = "Old"), listOf("0212345678" to null))
        // customerId 0 in the restored phone and order gets replaced by the new customer's id,
        // since the lookup below finds them through New.
        repo.replaceAll(listOf(RestoreEntry(
            Customer(fullName = "New"),
            listOf(CustomerPhone(customerId = 0, e164 = "+390212345678")),
            listOf(OrderRecord(customerId = 0, date = 5L, summary = "Torta")),
        )))
        assertEquals(listOf("New"), names(""))
        val restored = repo.findByCallerId("0212345678")!!
        // The restored order's printedAt comes back as 5, the date value given.
        assertEquals(5L, restored.orders.single().printedAt)
    }
}

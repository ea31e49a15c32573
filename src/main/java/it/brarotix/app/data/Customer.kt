/*
 * Room entity for the customers table; id 0 lets Room generate the key on insert, and every field
 * except fullName is nullable or has a default.
 */
package it.brarotix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fullName: String,
    val address: String? = null,
    val city: String? = null,
    val postalCode: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val tags: String? = null,
    val deliveryInstructions: String? = null,
    /** Saldo in centesimi. */
    val balanceCents: Long = 0,
    /** Compleanno. Facoltativo (null = ignoto). */
    val birthday: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

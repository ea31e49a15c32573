package it.brarotix.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Telefono di un cliente. [e164] è normalizzato E.164; (customerId, e164) è unico nel DB. */
@Entity(
    tableName = "customer_phones",
    foreignKeys = [
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["customerId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["customerId", "e164"], unique = true)]
)
/**
 * The same number may belong to different customers. Only a repeat within one customer is
 * rejected.
 */
data class CustomerPhone(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val e164: String,
    val label: String? = null
)

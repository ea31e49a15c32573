package it.brarotix.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Voce dello storico ordini di un cliente. */
@Entity(
    tableName = "order_records",
    foreignKeys = [
        ForeignKey(
            entity = Customer::class,
            parentColumns = ["id"],
            childColumns = ["customerId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("customerId")]
)
data class OrderRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val date: Long = 0L,
    val summary: String,
    /** Totale dell'ordine in centesimi (es. 1250 = 12,50). */
    val totalCents: Long = 0L,
    /** Timestamp di quando l'ordine è stato stampato; null se non stampato. */
    val printedAt: Long? = null
)

package it.brarotix.app.data

/** Voce dello storico ordini di un cliente. */
data class OrderRecord(
    val id: Long = 0,
    val customerId: Long,
    val date: Long = 0L,
    val summary: String,
    /** Totale dell'ordine in centesimi (es. 1250 = 12,50). */
    val totalCents: Long = 0L,
    /** Timestamp di quando l'ordine è stato stampato; null se non stampato. */
    val printedAt: Long? = null
)

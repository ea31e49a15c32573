package it.brarotix.app

import it.brarotix.app.data.CustomerWithDetails

/** An incoming call as shown in the UI. */
data class IncomingCallUi(
    val rawNumber: String?,
    val customer: CustomerWithDetails?,
    val atMillis: Long,
)

package it.brarotix.app.usb

/** Eventi emessi dal modem seriale. */
sealed interface CallEvent {
    data class ModemError(val message: String) : CallEvent
    data object ModemReady : CallEvent
    data object Disconnected : CallEvent
    /**
     * Ring carries no caller data; numbers and names arrive as separate IncomingCall events.
     */
    data object Ring : CallEvent

    /** Dati identificativi del chiamante. Numero o nome possono mancare o arrivare
     *  in righe separate. */
    data class IncomingCall(
        val rawNumber: String?,
        val rawName: String? = null,
    ) : CallEvent
}

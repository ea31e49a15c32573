package it.brarotix.app.license

// Esito del controllo sulla licenza in locale.
sealed interface LicenseStatus {
    // Funziona ed è valida per questo dispositivo: senza scadenza, o fino
    // alla data indicata. Il tier dice QUALI funzioni sbloccare.
    data class Active(val tier: LicenseTier, val expiryEpochDay: Long?) : LicenseStatus

    // Nessuna licenza salvata.
    data object None : LicenseStatus

    // Chiave non riconosciuta, firma errata o non nel formato previsto.
    data object InvalidKey : LicenseStatus

    // Chiave valida e firmata, ma oltre la data di scadenza.
    data class Expired(val tier: LicenseTier, val expiryEpochDay: Long) : LicenseStatus

    // Licenza/chiave di un altro dispositivo.
    data object WrongDevice : LicenseStatus

    // Data antecedente alla sessione precedente: manomissione
    // probabile del clock di sistema.
    data object ClockTampered : LicenseStatus

    // Licenza fermata, con l'indicazione di quando.
    data class Stopped(val on: String) : LicenseStatus
}

package it.brarotix.app.license

// Tier di una licenza.
//
// Il codice è il valore che compare nel payload firmato (vedi [LicenseVerifier]).
enum class LicenseTier(val code: Int) {
    /**
     * These numbers sit inside already signed keys, so renumbering would change the tier of issued
     * keys.
     */
    TRIAL(0),
    YEAR(1),
    LIFETIME(2);

    companion object {
        // Tier dal codice grezzo del payload, null se sconosciuto.
        fun fromCode(code: Int): LicenseTier? = entries.firstOrNull { it.code == code }
    }
}

package it.brarotix.app.data

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * Normalizzazione numeri di telefono (libphonenumber).
 */
object PhoneNumbers {

    /**
     * Lazy, so getInstance runs only on first use.
     */
    private val util: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    /**
     * Converte un numero digitato (o ricevuto) in forma E.164.
     * Se il parsing fallisce, costruisce un best-effort dalle sole cifre, con prefisso +39 se manca.
     */
    fun normalize(raw: String?, defaultRegion: String = "IT"): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            val parsed = util.parse(raw, defaultRegion)
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            fallback(raw)
        }
    }

    private fun fallback(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        // With fewer than five digits the text is not treated as a number.
        if (digits.length < 5) return null
        return when {
            raw.trim().startsWith("+") -> "+$digits"
            // A leading 00 is the international call prefix and is replaced by +: "0039 06 123"
            // gives "+3906123".
            digits.startsWith("00") -> "+${digits.drop(2)}"
            // Digits already starting with 39 are taken as carrying the country code: "39 333
            // 1234567" gives "+393331234567".
            digits.startsWith("39") -> "+$digits"
            else -> "+39$digits"
        }
    }

    /** Forma leggibile per la UI (formato internazionale); se il parsing fallisce restituisce il testo originale. */
    fun pretty(raw: String?, defaultRegion: String = "IT"): String {
        if (raw.isNullOrBlank()) return ""
        return try {
            val parsed = util.parse(raw, defaultRegion)
            util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            raw
        }
    }
}

package it.brarotix.app.usb

import java.util.Locale

/**
 * Parser righe seriali dal modem.
 *
 * Righe riconosciute:
 * - `RING` (senza distinzione maiuscole/minuscole) → [CallEvent.Ring].
 * - `CHIAVE = valore`: una chiave che inizia con `NMBR` o `NDID` dà il numero
 *   (solo cifre e `+`), una che inizia con `NAME` dà il nome. Ogni riga produce un
 *   [CallEvent.IncomingCall] con il solo campo letto; l'altro resta `null`.
 * - Valori vuoti o marker di anonimato (`P`, `O`, `PRIVATE`, ...) non valorizzano
 *   il campo; un NAME anonimo o vuoto non produce alcun evento.
 *
 * Righe vuote, `OK` ed eco di comandi `AT` vengono ignorate.
 *
 * parseLine è una funzione pura: testabile su JVM senza emulatore.
 */
object ModemParser {

    fun parseLine(rawLine: String): CallEvent? {
        val line = rawLine.trim()
        if (line.isEmpty() || line == "OK") return null
        // Eco di comandi AT dal modem
        if (line.startsWith("AT")) return null
        // Squillo
        if (line.equals("RING", ignoreCase = true)) return CallEvent.Ring

        val eq = line.indexOf('=')
        // eq <= 0 rejects lines without '=' and lines starting with '=', which would give an empty
        // key.
        if (eq <= 0) return null

        // Keys are uppercased and matched by prefix, so "nmbr" and "NMBR2" both count as a number
        // key.
        val key = line.substring(0, eq).trim().uppercase()
        val value = line.substring(eq + 1).trim()

        return when {
            key.startsWith("NMBR") || key.startsWith("NDID") -> {
                // A withheld number still yields an event with a null number, while a withheld
                // name yields no event.
                val number = if (isWithheldMarker(value)) {
                    null
                } else {
                    // Example: "+39 02-1234" becomes "+39021234". A value with no digits or '+'
                    // gives null rather than "".
                    value.filter { it.isDigit() || it == '+' }.ifEmpty { null }
                }
                CallEvent.IncomingCall(rawNumber = number, rawName = null)
            }
            key.startsWith("NAME") -> {
                // Indicatore anonimato: "P" (Private), "O" (out of area), ecc.
                if (isWithheldMarker(value)) null
                else CallEvent.IncomingCall(rawNumber = null, rawName = value)
            }
            else -> null
        }
    }

    /** Marker di numero/nome non disponibili o nascosti. */
    fun isWithheldMarker(value: String): Boolean {
        // Trim and uppercase make " private " match. An empty value counts as withheld.
        val v = value.trim().uppercase()
        return v == "O" || v == "P" || v == "OUT OF AREA" || v == "PRIVATE" ||
            v == "ANONYMOUS" || v == "UNKNOWN" || v == "WITHHELD" || v.isEmpty()
    }
}

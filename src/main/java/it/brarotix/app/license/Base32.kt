package it.brarotix.app.license

// Base32 (RFC 4648, alfabeto A-Z 2-7) per chiavi di licenza e codice dispositivo.
object Base32 {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    // Decodifica il testo; spazi, trattini e '=' finali sono ignorati, le minuscole accettate.
    // Restituisce null per qualsiasi altro carattere.
    fun decode(text: String): ByteArray? {
        val clean = text.uppercase().filterNot { it.isWhitespace() || it == '-' }.trimEnd('=')
        val out = java.io.ByteArrayOutputStream(clean.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    // Codifica senza padding, a gruppi di [groupSize] caratteri separati da '-'.
    fun encodeGrouped(bytes: ByteArray, groupSize: Int): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                sb.append(ALPHABET[(buffer shr bits) and 31])
            }
        }
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return sb.chunked(groupSize).joinToString("-")
    }
}

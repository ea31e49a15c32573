package it.brarotix.app.license

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import java.nio.ByteBuffer
import java.security.MessageDigest

// Verifica offline di una chiave di licenza.
//
// I byte del messaggio, in ordine:
//   versione(1) | tier(1) | scadenza-in-epoch-day(4, big-endian; 0xFFFFFFFF = senza)
//   | etichetta-dispositivo(8) | firma Ed25519(64)
// La firma copre i primi 14 byte (l'intero payload).
object LicenseVerifier {

    private const val PUBLIC_KEY_B64 = "PmnGivb+1AyFlcd5e2S8QQNlh8Nf/9YqY/0t1DXGYaU="
    private const val VERSION = 1
    private const val NO_EXPIRY = 0xFFFFFFFFL
    private const val MSG_LEN = 14      // byte firmati
    private const val SIG_LEN = 64
    private const val TOKEN_LEN = MSG_LEN + SIG_LEN

    // Esito del parsing di un messaggio già firmato correttamente.
    data class Parsed(
        val tier: LicenseTier,
        val expiryEpochDay: Long?,  // null = senza scadenza
        val deviceTag: ByteArray  // 8 byte, confrontati con deviceTag(ANDROID_ID)
    )

    // Verifica la chiave (non ancora il dispositivo). Restituisce il tier, la
    // scadenza e l'etichetta-dispositivo solo se il formato è giusto e la firma
    // è valida; altrimenti null. Il confronto dell'etichetta col dispositivo è
    // un passaggio separato.
    fun verify(licenseKey: String): Parsed? {
        /**
         * Input that Base32 cannot decode ends here as null.
         */
        val token = Base32.decode(licenseKey) ?: return null
        /**
         * The token must be exactly 78 bytes, 14 signed plus 64 of signature; any other length is
         * rejected before verification.
         */
        if (token.size != TOKEN_LEN) return null
        val message = token.copyOfRange(0, MSG_LEN)
        val signature = token.copyOfRange(MSG_LEN, TOKEN_LEN)

        /**
         * Version and tier can only cause a rejection here; nothing is returned unless the
         * signature also verifies.
         */
        if ((message[0].toInt() and 0xFF) != VERSION) return null
        val tier = LicenseTier.fromCode(message[1].toInt() and 0xFF) ?: return null

        val pub = Base64.decode(PUBLIC_KEY_B64, Base64.NO_WRAP)
        try {
            // Ed25519Verify throws on a bad signature, and any exception is treated as rejection.
            Ed25519Verify(pub).verify(signature, message)
        } catch (e: Exception) {
            return null
        }

        /**
         * The mask reads the 4 bytes as unsigned: FF FF FF FF gives int -1, which becomes
         * 4294967295, the NO_EXPIRY value.
         */
        val rawExpiry = ByteBuffer.wrap(message, 2, 4).int.toLong() and 0xFFFFFFFFL
        /**
         * These are bytes 6 to 13, the last 8 bytes of the signed message.
         */
        val tag = message.copyOfRange(6, 14)
        return Parsed(
            tier,
            rawExpiry.takeIf { it != NO_EXPIRY },
            tag
        )
    }

    // Etichetta di questo dispositivo da incorporare nella licenza: i primi 8
    // byte di SHA-256(ANDROID_ID in UTF-8).
    fun deviceTag(androidId: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
        return digest.copyOfRange(0, 8)
    }

    // Codice dispositivo pronto da mostrare e dettare: l'etichetta di
    // deviceTag() in Base32, raggruppata ogni 4 caratteri.
    fun deviceCode(androidId: String): String =
        Base32.encodeGrouped(deviceTag(androidId), 4)
}

package it.brarotix.app.license

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

// Riferimento all'app per leggere l'ID dispositivo: non tiene vive
// Activity o Context di UI.
@SuppressLint("HardwareIds")
class LicenseManager(context: Context) {
    private val appContext: Context = context.applicationContext

    // Preferenze locali in cui è salvata la chiave.
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Codice dispositivo: l'etichetta dell'ID Android in Base32, a gruppi di 4.
    @get:SuppressLint("HardwareIds")
    val deviceCode: String
        get() = LicenseVerifier.deviceCode(deviceId())

    // ID Android, o un valore fisso se il sistema non lo fornisce.
    @SuppressLint("HardwareIds")
    private fun deviceId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown-device"

    // Stato corrente di questo dispositivo (con salvataggio della data di
    // attivazione).
    fun currentStatus(): LicenseStatus {
        // With no stored key nothing is evaluated, so the last-seen day is not advanced either.
        val key = prefs.getString(KEY_LICENSE, null) ?: return LicenseStatus.None
        val status = evaluate(key)
        // Primo passaggio con licenza attiva: salva la data di attivazione.
        if (status is LicenseStatus.Active && !prefs.contains(KEY_ACTIVATED_AT)) {
            // This is written only once, so later successful checks keep the first timestamp until
            // clear() removes it.
            prefs.edit().putLong(KEY_ACTIVATED_AT, System.currentTimeMillis()).apply()
        }
        return status
    }

    // Prima data di attivazione, null se non ancora registrata.
    fun activatedAtMillis(): Long? {
        val at = prefs.getLong(KEY_ACTIVATED_AT, 0L)
        return if (at > 0L) at else null
    }

    // Vero se c'è una licenza attiva, in versione piena o di prova.
    val isUnlocked: Boolean
        get() = currentStatus() is LicenseStatus.Active

    // Controlla e attiva la chiave: se valida per questo dispositivo la salva
    // al posto di quella attuale. Restituisce sempre lo stato corrispondente.
    fun activate(licenseKey: String): LicenseStatus {
        // The key is trimmed before it is checked and stored, so whitespace around a pasted key
        // does not reach the decoder or the preferences.
        val key = licenseKey.trim()
        val status = evaluate(key)
        if (status is LicenseStatus.Active) {
            // A key that fails any check never replaces the stored one, so the previously saved
            // licence stays as it was.
            prefs.edit().putString(KEY_LICENSE, key).apply()
            if (!prefs.contains(KEY_ACTIVATED_AT)) {
                prefs.edit().putLong(KEY_ACTIVATED_AT, System.currentTimeMillis()).apply()
            }
        }
        return status
    }

    // Rimuove la licenza salvata e la data di attivazione.
    fun clear() {
        // The last-seen day is kept, so clearing the licence does not reset the clock check.
        prefs.edit().remove(KEY_LICENSE).remove(KEY_ACTIVATED_AT).apply()
    }

    // Verifica la chiave in quest'ordine e restituisce il primo fallimento
    // incontrato: 1) formato e firma, 2) può riguardare proprio questo
    // dispositivo? 3) l'orologio è attendibile? 4) è ancora nei termini della
    // licenza? Torna Active con la data di scadenza se c'è.
    private fun evaluate(licenseKey: String): LicenseStatus {
        // 1) Firma di tutti i byte del messaggio, controllo formato e struttura.
        val parsed = LicenseVerifier.verify(licenseKey) ?: return LicenseStatus.InvalidKey

        // 2) Controllo dispositivo (il payload ha già la firma verificata).
        if (!parsed.deviceTag.contentEquals(LicenseVerifier.deviceTag(deviceId()))) {
            // This returns before the clock check, so a signed key for another device never moves
            // the last-seen day.
            return LicenseStatus.WrongDevice
        }

        // 3) Se il dispositivo segna una data molto antecedente all'ultima
        // vista, si tratta come probabile manomissione del clock di sistema.
        val today = todayEpochDayChecked()
        if (today == null) {
            return LicenseStatus.ClockTampered
        }
        // 4) Scadenza locale: oltre la data della licenza, la licenza è scaduta.
        parsed.expiryEpochDay?.let { expiryEpochDay ->
            return if (today <= expiryEpochDay) {
                // The expiry day is inclusive: with expiry 20000, day 20000 is Active and day
                // 20001 is Expired.
                LicenseStatus.Active(parsed.tier, expiryEpochDay)
            } else {
                LicenseStatus.Expired(parsed.tier, expiryEpochDay)
            }
        }

        // This is reached only when the payload carries no expiry.
        return LicenseStatus.Active(parsed.tier, parsed.expiryEpochDay)
    }

    // Data odierna (epoch-day) da usare nei confronti temporali.
    //
    // Restituisce null quando la data è indietro di oltre CLOCK_SLACK_DAYS
    // rispetto all'ultimo giorno visto (clock manomesso); altrimenti l'epoch-day
    // odierno. lastSeenDay avanza solo se oggi > lastSeenDay.
    private fun todayEpochDayChecked(): Long? {
        // Days since the epoch, truncated. For example, 1727000000000 ms / 86400000 gives day
        // 19988.
        val now = System.currentTimeMillis() / MILLIS_PER_DAY
        // This is 0 on first use, so the first check can never be flagged.
        val lastSeen = prefs.getLong(KEY_LAST_SEEN_DAY, 0L)
        // Data antecedente oltre CLOCK_SLACK_DAYS rispetto all'ultima vista.
        if (now < lastSeen - CLOCK_SLACK_DAYS) {
            // With lastSeen at 20000, day 19997 returns null while day 19998 still passes.
            return null
        }
        // The stored day only grows, so a step back within the slack does not lower the reference.
        if (now > lastSeen) {
            prefs.edit().putLong(KEY_LAST_SEEN_DAY, now).apply()
        }
        return now
    }

    companion object {
        private const val PREFS = "license"
        private const val KEY_LICENSE = "key"
        private const val KEY_ACTIVATED_AT = "activatedAt"
        private const val KEY_LAST_SEEN_DAY = "lastSeenDay"
        private const val MILLIS_PER_DAY = 86_400_000L

        // Tolleranza sul controllo dell'orologio (in giorni). Una data
        // antecedente oltre questa soglia rispetto all'ultima vista è segnalata
        // come retrocessione; scostamenti minori passano senza blocco.
        private const val CLOCK_SLACK_DAYS = 2L
    }
}

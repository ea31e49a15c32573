package it.brarotix.app

import android.content.Context
import it.brarotix.app.data.AppDatabase
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.license.LicenseManager
import it.brarotix.app.license.OnlineLicence
import it.brarotix.app.prefs.AppSettings
import it.brarotix.app.usb.ModemReader
import kotlinx.coroutines.flow.MutableStateFlow

/** Minimal manual DI container, owned by the Application. */
class AppContainer(context: Context) {
    /**
     * AppDatabase.get returns one process-wide instance, so every container shares the same Room
     * database.
     */
    val database: AppDatabase = AppDatabase.get(context)
    /**
     * Built from the DAO of the database above, so it must be declared after it.
     */
    val repository: CustomerRepository = CustomerRepository(database.customerDao())
    val licenseManager: LicenseManager = LicenseManager(context)
    /** Online licence layer over [licenseManager]. */
    val onlineLicence: OnlineLicence = OnlineLicence(context, licenseManager)
    val settings: AppSettings = AppSettings(context)

    /** Call currently being shown; null when none. */
    val currentCall = MutableStateFlow<IncomingCallUi?>(null)

    /** Modem connection state text. */
    val modemStatus = MutableStateFlow("Avvio…")

    /** Active modem reader, if any. */
    @Volatile var modem: ModemReader? = null
}

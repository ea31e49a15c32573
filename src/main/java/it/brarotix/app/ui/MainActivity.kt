/*
 * Wraps the activity in the saved language, then sets Compose content whose theme and layout
 * follow the settings flows. AppRoot shows the agreement first; MainContent then keeps the online
 * licence status current. Only an Active status shows the navigation graph and starts the call
 * listener service; any other status shows the sign-in screen instead. The call popup and the
 * in-popup customer detail are drawn after the main content in one Box, so they sit above whatever
 * screen is showing. Printing and opening a customer are shared lambdas used by both the routes
 * and those overlays.
 */
package it.brarotix.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import it.brarotix.app.AppContainer
import it.brarotix.app.R
import it.brarotix.app.appContainer
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.license.LicenseStatus
import it.brarotix.app.print.ReceiptPrinter
import it.brarotix.app.service.CallListenerService
import it.brarotix.app.ui.style.DetailStyle
import it.brarotix.app.ui.theme.BraroTixTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The launcher: the saved language, theme and layout around [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // The language is applied here, before onCreate, so resources loaded by the activity use
        // the wrapped context; the container is reached through newBase because the activity's own
        // base context is not attached yet.
        super.attachBaseContext(LocaleHelper.wrap(newBase, newBase.appContainer.settings.language()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = appContainer
        setContent {
            // Read as state, so a change made in Settings shows at once.
            val theme by container.settings.theme.collectAsStateWithLifecycle()
            val layout by container.settings.layout.collectAsStateWithLifecycle()
            BraroTixTheme(theme, layout) {
                // Declining the agreement at launch finishes the activity.
                AppRoot(container, onDecline = { finish() })
            }
        }
    }
}

/**
 * Root composable. Once the user accepted the licence agreement it hosts the
 * navigation (list -> detail -> edit) and the incoming-call popup that is
 * displayed over any screen. Before that it shows the agreement gate.
 */
@Composable
fun AppRoot(container: AppContainer, onDecline: () -> Unit) {
    // The acceptance is kept only for the lifetime of the saved UI state, so the
    // agreement is shown again on a fresh launch.
    var accepted by rememberSaveable { mutableStateOf(false) }
    // accepted becomes true only through onAccept; rememberSaveable keeps it across configuration
    // changes, so a rotation does not show the agreement again.
    if (!accepted) AgreementScreen(onAccept = { accepted = true }, onDecline = onDecline)
    else MainContent(container)
}

@Composable
private fun MainContent(container: AppContainer) {
    val context = LocalContext.current

    // Online licence state. On launch the licence is refreshed if due, then the
    // local status is re-read and refreshed hourly.
    var licenseStatus by remember { mutableStateOf(container.onlineLicence.status()) }
    // Keyed on Unit, so it runs once while MainContent stays composed and is cancelled when it
    // leaves. Each pass reads the status after a refresh, so the shown status lags a refresh by at
    // most one sleep. Until the first read, the value computed in remember is shown.
    LaunchedEffect(Unit) {
        container.onlineLicence.refreshIfDue()
        while (true) {
            licenseStatus = container.onlineLicence.status()
            // 60 * 60 * 1000 = 3,600,000 ms.
            delay(60 * 60 * 1000L)            // 1h
            container.onlineLicence.refreshIfDue()
        }
    }

    val currentCall = container.currentCall.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    // Kept as State rather than a delegate, so the lambdas below read .value when they are invoked
    // and follow a style change made after composition.
    val detailStyle = container.settings.detailStyle.collectAsStateWithLifecycle()
    // Customer shown in the in-popup detail; -1 when none.
    var detailCustomerId by rememberSaveable { mutableStateOf(-1L) }
    // The scope belongs to this composition, so a print still running is cancelled if MainContent
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Prints the given orders and marks them printed on success.
    val onPrint: (CustomerWithDetails, List<OrderRecord>) -> Unit = { details, orders ->
        scope.launch {
            // The printer device and paper width are read through .value when printing starts, so
            // a change made in Settings applies to the next print without recomposition.
            val result = ReceiptPrinter.printCustomer(
                context, details, orders,
                devicePath = container.settings.printerDevice.value,
                paperWidthMm = container.settings.paperWidthMm.value,
            )
            // Orders are marked only on success. After a failure they keep printedAt == null, so
            // onPrintOrders selects them again next time.
            if (result.isSuccess) container.repository.markOrdersPrinted(orders.map { it.id })
            // On failure the toast uses the exception message, or the exception's simple class
            // name when the message is null. On success the elvis falls through to print_sent.
            val msg = result.exceptionOrNull()?.let { context.getString(R.string.print_failed, it.message ?: it.javaClass.simpleName) }
                ?: context.getString(R.string.print_sent)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    // Hands the customer's unprinted orders to onPrint.
    val onPrintOrders: (CustomerWithDetails) -> Unit = { details ->
        val toPrint = details.orders.filter { o -> o.printedAt == null }
        onPrint(details, toPrint)
    }

    // Opening a detail: full-page route, or the in-popup detail.
    val onOpenCustomer: (Long) -> Unit = { id ->
        if (detailStyle.value == DetailStyle.FULL_PAGE) nav.navigate("detail?id=$id")
        else detailCustomerId = id
    }

    // Android 13+ requires the notification permission at runtime.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result callback is empty, so a denial is ignored and nothing else here waits on
            // it.
            permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Start the call-detection service once the app is activated.
    LaunchedEffect(licenseStatus) {
        // Keyed on licenseStatus, so it runs again whenever the status value changes. Each change
        // that lands on Active calls start again.
        if (licenseStatus is LicenseStatus.Active) {
            CallListenerService.start(context)
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The customer book (list, detail, edit, settings…) is shown only when the
        // licence is active; otherwise the device-id sign-in screen is shown.
        if (licenseStatus is LicenseStatus.Active) {
            // The popup navigations use popUpTo("customers"), which relies on this start
            // destination staying at the bottom of the back stack.
            NavHost(navController = nav, startDestination = "customers") {
                composable("customers") {
                    CustomersScreen(
                        repository = container.repository,
                        onOpenCustomer = onOpenCustomer,
                        onOpenSettings = { nav.navigate("settings") },
                        onNewCustomer = { nav.navigate("edit?id=0") },
                    )
                }
                // The id travels as a string and is parsed with toLongOrNull. For example,
                // "detail?id=42" gives 42L, while a missing or unparseable id gives 0L.
                composable(
                    "detail?id={id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType; defaultValue = "0" })
                ) { entry ->
                    val cid = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
                    CustomerDetail(
                        repo = container.repository,
                        customerId = cid,
                        style = DetailStyle.FULL_PAGE,
                        onEdit = { nav.navigate("edit?id=$it") },
                        onBack = { nav.popBackStack() },
                        onPrintOrders = onPrint,
                    )
                }
                // id=0 is the value the new-customer actions pass, and also the fallback for a
                // missing or unparseable id.
                composable(
                    "edit?id={id}",
                    arguments = listOf(navArgument("id") { type = NavType.StringType; defaultValue = "0" })
                ) { entry ->
                    val cid = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
                    CustomerEditScreen(
                        repo = container.repository,
                        customerId = cid,
                        initialPhone = null,
                        onDone = { nav.popBackStack() },
                    )
                }
                // A popup call with a null phone navigates with an empty number, so the edit
                // screen receives "" rather than null.
                composable(
                    "editFromCall?number={number}",
                    arguments = listOf(navArgument("number") { type = NavType.StringType; defaultValue = "" })
                ) { entry ->
                    val number = entry.arguments?.getString("number")
                    CustomerEditScreen(
                        repo = container.repository,
                        customerId = 0L,
                        initialPhone = number,
                        onDone = { nav.popBackStack() },
                    )
                }
                // onLicenseChanged re-reads the status. If it is no longer Active, this whole
                // NavHost is replaced by IdSignInScreen on the next composition.
                composable("settings") {
                    SettingsScreen(
                        container.licenseManager,
                        container.onlineLicence,
                        onLicenseChanged = { licenseStatus = container.onlineLicence.status() },
                        onManageGestione = { nav.navigate("gestione") },
                        onDiagnostics = { nav.navigate("diagnostics") },
                        onOpenAgreement = { nav.navigate("agreement") },
                        onBack = { nav.popBackStack() }
                    )
                }
                composable("gestione") {
                    GestioneScreen(
                        repo = container.repository,
                        onEditCustomer = { nav.navigate("edit?id=$it") },
                        onAddCustomer = { nav.navigate("edit?id=0") },
                        onBack = { nav.popBackStack() },
                    )
                }
                // Reachable from Settings to re-read the agreement; accepting or
                // declining from here just goes back.
                composable("agreement") {
                    // Leaves accepted in AppRoot untouched, so declining here does not close the
                    // app.
                    AgreementScreen(onAccept = { nav.popBackStack() }, onDecline = { nav.popBackStack() })
                }
                composable("diagnostics") {
                    DiagnosticsScreen(repository = container.repository, onBack = { nav.popBackStack() })
                }
            }
        } else {
            // Setting an Active status through onStatusChanged swaps in the NavHost and triggers
            // the service effect above.
            IdSignInScreen(
                manager = container.onlineLicence,
                status = licenseStatus,
                onStatusChanged = { licenseStatus = it },
            )
        }

        // Call popup on top of everything
        currentCall.value?.let { ui ->
            val layout by container.settings.layout.collectAsStateWithLifecycle()
            // The popup appears whenever currentCall is non-null, whatever the licence status.
            // Each action clears the call first and navigates only while the licence is Active.
            CallPopup(
                call = ui,
                callStyle = container.settings.callStyle.collectAsStateWithLifecycle().value,
                layout = layout,
                onDismiss = { container.currentCall.value = null },
                onAddCustomer = { phone ->
                    container.currentCall.value = null
                    if (licenseStatus is LicenseStatus.Active)
                        nav.navigate("editFromCall?number=${phone ?: ""}") {
                            // launchSingleTop and popUpTo("customers") clear any screens above the
                            // list before opening the edit screen. Repeated calls therefore do not
                            // stack copies on the back stack.
                            launchSingleTop = true
                            popUpTo("customers")
                        }
                },
                onOpenCustomer = { id ->
                    container.currentCall.value = null
                    if (licenseStatus is LicenseStatus.Active)
                        if (detailStyle.value == DetailStyle.FULL_PAGE)
                            nav.navigate("detail?id=$id") {
                                // Same rule as the add path, so a detail opened from a call sits
                                // directly above the customer list.
                                launchSingleTop = true
                                popUpTo("customers")
                            }
                        else detailCustomerId = id
                },
                onPrint = onPrintOrders,
            )
        }

        // In-popup detail. Edit navigates to the edit route above.
        if (detailCustomerId >= 0L && licenseStatus is LicenseStatus.Active) {
            // Drawn last, so it covers the call popup. onEdit clears the id before navigating so
            // the overlay does not cover the edit screen, and onBack just hides it without
            // touching the back stack.
            CustomerDetail(
                repo = container.repository,
                customerId = detailCustomerId,
                style = detailStyle.value,
                onEdit = { id ->
                    detailCustomerId = -1L
                    nav.navigate("edit?id=$id")
                },
                onBack = { detailCustomerId = -1L },
                onPrintOrders = onPrint,
            )
        }
    }
}

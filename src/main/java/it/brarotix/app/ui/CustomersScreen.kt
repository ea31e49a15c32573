/*
 * Picks one of five home composables from a layout setting held in the app container's settings
 * and hands each the same repository and navigation callbacks. Both settings are observed as
 * state, so a change recomposes this function and can swap the home screen or drop the add action.
 */
package it.brarotix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.appContainer
import it.brarotix.app.ui.home.ClassicoHome
import it.brarotix.app.ui.home.GrigliaHome
import it.brarotix.app.ui.home.ModernoHome
import it.brarotix.app.ui.home.RicercaHome
import it.brarotix.app.ui.home.TastierinoHome
import it.brarotix.app.ui.layout.LayoutStyle

/** Router: mostra la schermata Home in base allo stile LAYOUT scelto. */
@Composable
fun CustomersScreen(
    repository: CustomerRepository,
    onOpenCustomer: (Long) -> Unit,
    onOpenSettings: () -> Unit,
    onNewCustomer: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the same settings reference across recompositions instead of reading it from
    // the container each time.
    val settings = remember { context.appContainer.settings }
    // Collection follows the lifecycle; each emitted value triggers recomposition and reruns the
    // branch below.
    val style  by settings.layout.collectAsStateWithLifecycle()
    val showBtn by settings.showAddButton.collectAsStateWithLifecycle()
    // When showBtn is false, addClick is null, so the chosen home gets no add callback.
    val addClick = if (showBtn) onNewCustomer else null

    // Every branch receives identical arguments; only the composable differs.
    when (style) {
        LayoutStyle.CLASSICO   -> ClassicoHome(repository, onOpenCustomer, onOpenSettings, addClick)
        LayoutStyle.MODERNO    -> ModernoHome(repository, onOpenCustomer, onOpenSettings, addClick)
        LayoutStyle.TASTIERINO -> TastierinoHome(repository, onOpenCustomer, onOpenSettings, addClick)
        LayoutStyle.RICERCA    -> RicercaHome(repository, onOpenCustomer, onOpenSettings, addClick)
        LayoutStyle.GRIGLIA    -> GrigliaHome(repository, onOpenCustomer, onOpenSettings, addClick)
    }
}

/*
 * Defines the home layout shapes with display texts and maps a stored name back to one shape.
 */
package it.brarotix.app.ui.layout

/** Forma della schermata Home e del layout principale. */
enum class LayoutStyle(val displayName: String, val description: String) {
    CLASSICO("Classico", "Elenco tradizionale con tastierino"),
    MODERNO("Moderno", "Schede grandi con avatar"),
    TASTIERINO("Tastierino", "Tastiera telefonica come un dialer"),
    RICERCA("Ricerca smart", "Ricerca al centro, minimale"),
    GRIGLIA("Griglia POS", "Griglia di riquadri touch"),
    ;

    companion object {
        /**
         * Case-sensitive match on the constant name; null or unknown names fall back to CLASSICO.
         */
        fun fromName(name: String?): LayoutStyle =
            values().firstOrNull { it.name == name } ?: CLASSICO
    }
}

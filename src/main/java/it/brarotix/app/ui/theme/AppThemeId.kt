/*
 * Lists user-selectable themes with display names and turns a stored name back into one.
 */
package it.brarotix.app.ui.theme

/** Identificativo dei temi selezionabili dall'utente. */
enum class AppThemeId(val displayName: String) {
    NUGEZZA("Nugezza"),
    BLU("Blu"),
    SCURO("Scuro"),
    CALDO("Caldo"),
    CLASSICO("Classico"),
    ;

    companion object {
        /**
         * Null or unmatched names yield NUGEZZA.
         */
        fun fromName(name: String?): AppThemeId =
            values().firstOrNull { it.name == name } ?: NUGEZZA
    }
}

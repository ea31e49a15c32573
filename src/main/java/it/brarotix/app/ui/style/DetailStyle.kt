package it.brarotix.app.ui.style

/** Dove si apre il dettaglio al tocco. */
enum class DetailStyle {
    /** Nuova pagina. */
    FULL_PAGE,
    /** Finestra al centro dello schermo. */
    CENTER_POPUP,
    /** Tutto lo schermo. */
    FULLSCREEN,
    /** Pannello laterale a destra. */
    PANEL_RIGHT,
    /** Pannello laterale a sinistra. */
    PANEL_LEFT,
    /** Pannello dal basso. */
    PANEL_BOTTOM,
    /** Pannello dall'alto. */
    PANEL_TOP,
    ;

    companion object {
        /**
         * Null or unknown names give FULL_PAGE, so renaming a constant sends its old name here.
         */
        fun fromName(name: String?): DetailStyle =
            values().firstOrNull { it.name == name } ?: FULL_PAGE
    }
}

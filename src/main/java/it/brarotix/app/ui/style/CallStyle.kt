package it.brarotix.app.ui.style

import it.brarotix.app.ui.layout.LayoutStyle

/** Forma dell'overlay chiamata. */
enum class CallStyle {
    /** Automatico: segue la Forma del layout scelta. */
    AUTO,
    FULL_RECORD,
    /** Scheda centrata. */
    CENTER_CARD,
    /** Stile display di un telefonino. */
    PHONE_SCREEN,
    /** Banner in alto. */
    TOP_BANNER,
    BOLD,
    ;

    companion object {
        /**
         * Null or unrecognised names fall back to AUTO, which then follows the layout.
         */
        fun fromName(name: String?): CallStyle =
            values().firstOrNull { it.name == name } ?: AUTO

        /** Forma associata a una Forma grafica. */
        fun forLayout(layout: LayoutStyle): CallStyle = when (layout) {
            // There is no else branch, so every new LayoutStyle needs its own mapping here.
            LayoutStyle.CLASSICO -> FULL_RECORD
            LayoutStyle.MODERNO -> CENTER_CARD
            LayoutStyle.TASTIERINO -> PHONE_SCREEN
            LayoutStyle.RICERCA -> TOP_BANNER
            LayoutStyle.GRIGLIA -> BOLD
        }
    }
}

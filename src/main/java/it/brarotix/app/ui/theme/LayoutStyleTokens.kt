package it.brarotix.app.ui.theme

import androidx.compose.ui.unit.Dp

/** Token di stile delle forme grafiche. */
data class LayoutStyleTokens(
    val corner: Dp,         // raggio angoli di cornice/card
    val cardElevation: Dp,  // elevazione tile
    val tonalCards: Boolean,// card come superfici tonali
    val contentPadding: Dp, // padding del contenuto
)

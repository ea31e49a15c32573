package it.brarotix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Stato di UN numero di telefono di un contatto, in modifica: il numero `raw`
 * e la `label` opzionale.
 */
class PhoneField(raw: String = "", label: String = "") {
    /**
     * Compose state, so each edit recomposes readers; constructor arguments only seed it.
     */
    var raw by mutableStateOf(raw)
    var label by mutableStateOf(label)
}

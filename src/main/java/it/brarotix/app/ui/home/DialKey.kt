package it.brarotix.app.ui.home

/** Tasto del tastierino telefonico: cifra + lettere. */
data class DialKey(val digit: String, val letters: String = "")

package it.brarotix.app.ui.home

/** Tasto del tastierino telefonico: cifra + lettere. */
private data class DialKey(val digit: String, val letters: String = "")

package it.brarotix.app.ui

/** A language option: its tag and the label shown for it. */
internal data class LangOption(val tag: String, val label: String)

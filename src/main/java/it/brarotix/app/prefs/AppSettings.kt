/*
 * Holds the app's user preferences in one private SharedPreferences file and mirrors each in a
 * StateFlow, so observers see changes without reading storage again. Each flow is seeded once, at
 * construction, from the stored value or a default. Each setter queues the write with apply() and
 * then pushes the new value to its flow, so observers can see it before the disk write finishes.
 * Enum-like settings are stored by their name and parsed back through each type's fromName, which
 * receives null when nothing is stored.
 */
package it.brarotix.app.prefs

import android.content.Context
import android.content.SharedPreferences
import it.brarotix.app.ui.layout.LayoutStyle
import it.brarotix.app.ui.style.CallStyle
import it.brarotix.app.ui.style.DetailStyle
import it.brarotix.app.ui.theme.AppThemeId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lightweight persisted app settings.
 *
 * Each value is stored in SharedPreferences and exposed as a StateFlow that is
 * updated whenever the matching setter is called.
 */
class AppSettings(context: Context) {
    /**
     * The application context is used so that keeping this object does not keep the caller's
     * Activity or other short-lived context alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * When the key is absent, fromName gets null, and the starting theme is whatever fromName
     * returns for null.
     */
    private val _theme = MutableStateFlow(AppThemeId.fromName(prefs.getString(KEY_THEME, null)))
    val theme: StateFlow<AppThemeId> = _theme

    private val _layout = MutableStateFlow(LayoutStyle.fromName(prefs.getString(KEY_LAYOUT, null)))
    val layout: StateFlow<LayoutStyle> = _layout

    private val _detailStyle =
        MutableStateFlow(DetailStyle.fromName(prefs.getString(KEY_DETAIL_STYLE, null)))
    val detailStyle: StateFlow<DetailStyle> = _detailStyle

    private val _callStyle =
        MutableStateFlow(CallStyle.fromName(prefs.getString(KEY_CALL_STYLE, null)))
    val callStyle: StateFlow<CallStyle> = _callStyle

    private val _showAddButton = MutableStateFlow(prefs.getBoolean(KEY_SHOW_ADD, DEFAULT_SHOW_ADD))
    val showAddButton: StateFlow<Boolean> = _showAddButton

    /** Raw tty path of the printer, e.g. /dev/ttyS1. */
    private val _printerDevice =
        MutableStateFlow(prefs.getString(KEY_PRINTER_DEVICE, DEFAULT_PRINTER_DEVICE)
            ?: DEFAULT_PRINTER_DEVICE)
    val printerDevice: StateFlow<String> = _printerDevice

    private val _paperWidthMm = MutableStateFlow(prefs.getInt(KEY_PAPER_WIDTH, DEFAULT_PAPER_WIDTH))
    val paperWidthMm: StateFlow<Int> = _paperWidthMm

    /**
     * getString is declared nullable even when given a default, so the elvis keeps the flow
     * non-null; the printer device uses the same pattern.
     */
    private val _language = MutableStateFlow(prefs.getString(KEY_LANG, DEFAULT_LANG) ?: DEFAULT_LANG)
    val languageFlow: StateFlow<String> = _language

    fun setTheme(id: AppThemeId) {
        // The stored key is the enum's name, so renaming an enum constant makes older saved values
        // fall back through fromName.
        prefs.edit().putString(KEY_THEME, id.name).apply()
        _theme.value = id
    }

    fun setLayout(style: LayoutStyle) {
        prefs.edit().putString(KEY_LAYOUT, style.name).apply()
        _layout.value = style
    }

    fun setDetailStyle(style: DetailStyle) {
        prefs.edit().putString(KEY_DETAIL_STYLE, style.name).apply()
        _detailStyle.value = style
    }

    fun setCallStyle(style: CallStyle) {
        prefs.edit().putString(KEY_CALL_STYLE, style.name).apply()
        _callStyle.value = style
    }

    fun setShowAddButton(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_ADD, show).apply()
        _showAddButton.value = show
    }

    fun setPrinterDevice(path: String) {
        // Input is normalised before storing, so storage and flow agree: "  /dev/ttyUSB0 " becomes
        // "/dev/ttyUSB0", and "   " becomes "/dev/ttyS1".
        val v = path.trim().ifBlank { DEFAULT_PRINTER_DEVICE }
        prefs.edit().putString(KEY_PRINTER_DEVICE, v).apply()
        _printerDevice.value = v
    }

    fun setPaperWidthMm(mm: Int) {
        // Any Int is stored as given; EscPos.columns later maps every value up to 58 to 32 columns
        // and everything larger to 48.
        prefs.edit().putInt(KEY_PAPER_WIDTH, mm).apply()
        _paperWidthMm.value = mm
    }

    /** Language tag, e.g. "it". */
    fun setLanguage(tag: String) {
        // Unlike the printer path, the tag is stored as given, with no trimming or blank check.
        prefs.edit().putString(KEY_LANG, tag).apply()
        _language.value = tag
    }

    /**
     * Returns the in-memory value for callers that need a one-off read rather than a flow.
     */
    fun language(): String = _language.value

    /**
     * These keys name the stored entries, so changing one makes existing saved values unreachable
     * and the setting returns to its default.
     */
    companion object {
        private const val KEY_THEME = "theme"
        private const val KEY_LANG = "lang"
        private const val KEY_LAYOUT = "layout"
        private const val KEY_DETAIL_STYLE = "detail_style"
        private const val KEY_CALL_STYLE = "call_style"
        private const val KEY_SHOW_ADD = "show_add_button"
        private const val KEY_PRINTER_DEVICE = "printer_device"
        private const val KEY_PAPER_WIDTH = "paper_width_mm"

        const val DEFAULT_LANG: String = "it"
        const val DEFAULT_SHOW_ADD: Boolean = false
        const val DEFAULT_PRINTER_DEVICE: String = "/dev/ttyS1"
        const val DEFAULT_PAPER_WIDTH: Int = 80
    }
}

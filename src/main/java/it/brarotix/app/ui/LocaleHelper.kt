package it.brarotix.app.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Wraps a context so its resources use the given language tag; also makes that locale the default. */
object LocaleHelper {
    fun wrap(base: Context, tag: String): Context {
        val locale = Locale.forLanguageTag(tag)
        // Changes the default for the whole process, not just the returned context.
        Locale.setDefault(locale)
        // Copies the configuration so the configuration of base stays unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}

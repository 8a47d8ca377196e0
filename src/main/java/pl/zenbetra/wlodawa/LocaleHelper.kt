package pl.zenbetra.wlodawa

import android.app.Activity
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {

    /**
     * Switches the activity's resources, and the app's default locale, to the given language.
     */
    fun setLocale(activity: Activity, languageCode: String) {
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration(activity.resources.configuration)
        config.setLocale(locale)
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }
}

package pl.zenbetra.wlodawa

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import pl.zenbetra.wlodawa.tools.Prefs

/**
 * Every screen shows the language stored under "lang"; without one, the device's.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Prefs.get<String>(this, Prefs.Keys.LANGUAGE)?.let { LocaleHelper.setLocale(this, it) }
        super.onCreate(savedInstanceState)
    }
}

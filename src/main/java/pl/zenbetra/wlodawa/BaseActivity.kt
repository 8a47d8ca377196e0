package pl.zenbetra.wlodawa

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import pl.zenbetra.wlodawa.tools.Prefs

/**
 * Every screen shows the language stored under "lang"; without one, Polish.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        LocaleHelper.setLocale(this, Prefs.get<String>(this, Prefs.Keys.LANGUAGE) ?: "pl")
        super.onCreate(savedInstanceState)
    }
}

/*
 * Lets the user switch the app between Polish and English. onCreate highlights the card of the
 * stored language, defaulting to "pl" when none is stored, and wires both cards. Picking the other
 * language saves it, clears the stored data version and calls setLocale. setLocale applies the
 * locale, closes every activity in the task and restarts the app at LoaderActivity.
 */
package pl.zenbetra.wlodawa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_change_language.*
import pl.zenbetra.wlodawa.tools.Prefs

class ChangeLanguageActivity : BaseActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, ChangeLanguageActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)
        setSupportActionBar(toolbar)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.arrow_menu_back)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Read once; both click handlers compare against this value, and a real change always ends
        // the activity through finishAffinity, so it never goes stale.
        val lang: String = Prefs.get<String>(this, "lang") ?: "pl"
        if (lang == "pl") {
            btPl!!.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            btEn!!.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
        } else {
            btPl!!.setCardBackgroundColor(ContextCompat.getColor(this, android.R.color.white))
            btEn!!.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }


        // Clearing the stored data version makes the loader download the data again
        btPl.setOnClickListener {
            // Tapping the language that is already active does nothing, so no reload is triggered.
            if (lang != "pl") {
                Prefs.put(this, "pl", "lang")
                Prefs.put<Double>(this, null, "key_version")
                setLocale(this, "pl")
            }
        }


        btEn.setOnClickListener {
            if (lang != "en") {
                Prefs.put(this, "en", "lang")
                Prefs.put<Double>(this, null, "key_version")
                setLocale(this, "en")

            }
        }

    }

    fun setLocale(activity: Activity, languageCode: String) {
        LocaleHelper.setLocale(activity, languageCode)
        // Clearing the whole task keeps no screen alive with the old locale; LoaderActivity then
        // starts as the only activity.
        finishAffinity()
        startActivity(Intent(this, LoaderActivity::class.java))
    }

    /**
     * Every menu item, including the home arrow, just acts as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }
}

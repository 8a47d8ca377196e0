/*
 * Checks that the app's language follows the stored choice. A first run comes up in Polish.
 * Picking a language on the change screen stores it, drops the stored data version and goes back
 * through the loader, after which both a button label and the newly stored article are in that
 * language.
 */
package pl.zenbetra.wlodawa

import android.content.Intent
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.tools.Prefs
import pl.zenbetra.wlodawa.version.VersionProvider
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ChangeLanguageActivityTest {

    /** Runs the loader from that intent; returns the home button's and the stored article's "About the ghetto". */
    private fun load(loader: Intent): Pair<String, String> {
        // The change screen must hand back an intent for the loader, not for another screen.
        assertEquals(LoaderActivity::class.java.name, loader.component!!.className)
        Robolectric.buildActivity(LoaderActivity::class.java, loader).setup()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(app).clearNextStartedActivities() // its permission request
        return main.findViewById<Button>(R.id.btAboutGhetto).text.toString() to
            runBlocking { ArticlesProvider.getArticle(app, ArticlesProvider.Keys.ARTICLE_ABOUT_GHETTO) }!!.title!!
    }

    /** The language in use is highlighted and tapping it does nothing; the chosen one is stored and loaded. */
    private fun choose(chosen: Int, current: Int, lang: String): Pair<String, String> {
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
        // The current language's card is recognised by its background in the primary colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), screen.findViewById<CardView>(current).cardBackgroundColor.defaultColor)
        screen.findViewById<CardView>(current).performClick()
        assertFalse(screen.isFinishing)

        screen.findViewById<CardView>(chosen).performClick()
        assertEquals(lang, Prefs.get<String>(app, "lang"))
        // With no stored version the loader downloads again, so the article is fetched in the new
        // language.
        assertNull(VersionProvider.getLocalVersion(app))
        assertTrue(screen.isFinishing)
        return load(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun firstRunIsPolishAndEitherLanguageCanBeChosen() {
        assertEquals("O getcie" to "O getcie", load(Intent(app, LoaderActivity::class.java)))
        // English is chosen while Polish is current, and the next line goes back, so each language
        // is checked both as the current one and as the chosen one.
        assertEquals("About the ghetto" to "About the ghetto", choose(R.id.btEn, R.id.btPl, "en"))
        assertEquals("O getcie" to "O getcie", choose(R.id.btPl, R.id.btEn, "pl"))
    }
}

package pl.zenbetra.wlodawa

import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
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

    @Test
    fun choosingPolishStoresItAndReloadsTheDataInPolish() {
        Prefs.put(app, "en", "lang")
        Prefs.put(app, 3.0, VersionProvider.KEY_VERSION)
        val screen = Robolectric.buildActivity(ChangeLanguageActivity::class.java).setup().get()
        val primary = ContextCompat.getColor(app, R.color.colorPrimary)
        assertEquals(primary, screen.findViewById<CardView>(R.id.btEn).cardBackgroundColor.defaultColor)

        screen.findViewById<CardView>(R.id.btEn).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        screen.findViewById<CardView>(R.id.btPl).performClick()
        assertEquals("pl", Prefs.get<String>(app, "lang"))
        assertNull(VersionProvider.getLocalVersion(app))
        assertTrue(screen.isFinishing)
        val loader = shadowOf(app).nextStartedActivity
        assertEquals(LoaderActivity::class.java.name, loader.component!!.className)

        Robolectric.buildActivity(LoaderActivity::class.java, loader).setup()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("O getcie", main.findViewById<Button>(R.id.btAboutGhetto).text)
        assertEquals("O getcie", runBlocking { ArticlesProvider.getArticle(app, ArticlesProvider.Keys.ARTICLE_ABOUT_GHETTO) }!!.title)
    }
}

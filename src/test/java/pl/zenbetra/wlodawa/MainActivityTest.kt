/*
 * Drives MainActivity under Robolectric against articles downloaded in English before each test.
 * It checks that the home buttons and the drawer menu put the right article into the fragment
 * container. It also checks that back steps through those sections, then to an empty container,
 * and then finishes the activity. shownArticle() is the shared read-out: it lets pending fragment
 * transactions run, then waits for the asynchronously loaded text before reading title and
 * content.
 */
package pl.zenbetra.wlodawa

import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.tools.Prefs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    lateinit var main: MainActivity

    @Before
    fun start() {
        // The language must be stored before the download and before the activity starts, so that
        // English articles are fetched and the English titles asserted below match.
        Prefs.put(app, "en", "lang")
        assertTrue(runBlocking { ArticlesProvider.downloadAndSaveArticles(app) })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun section() = main.supportFragmentManager.findFragmentById(R.id.containerFragment)

    private fun shownArticle(): Pair<String, String> {
        // Commits the fragment transaction the click queued; the wait that follows covers the
        // article's loading after that.
        ShadowLooper.idleMainLooper()
        waitUntil { section()?.view?.findViewById<TextView>(R.id.tvContent)?.text?.isNotEmpty() == true }
        val view = section()!!.view!!
        return view.findViewById<TextView>(R.id.tvTitle).text.toString() to view.findViewById<TextView>(R.id.tvContent).text.toString()
    }

    @Test
    fun homeButtonsShowTheStoredArticles() {
        main.findViewById<View>(R.id.btAboutGhetto).performClick()
        val (title, text) = shownArticle()
        assertEquals("About the ghetto", title)
        assertTrue(text, text.startsWith("From 1941 to 1943"))
        main.findViewById<View>(R.id.btAboutProject).performClick()
        assertEquals("About the project", shownArticle().first)
        main.findViewById<View>(R.id.btContact).performClick()
        assertEquals("Contact", shownArticle().first)
    }

    @Test
    fun drawerOpensSectionsAndBackStepsBack() {
        main.findViewById<View>(R.id.btContact).performClick()
        assertEquals("Contact", shownArticle().first)

        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        shadowOf(main).clickMenuItem(android.R.id.home)
        val menu = main.findViewById<RecyclerView>(R.id.rvDrawerMenu)
        waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(menu) } // a frame drawn moves the drawer
        // Six entries: position 3 opens About the project and position 5 starts the language
        // screen.
        assertEquals(6, menu.adapter!!.itemCount)
        menu.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals("About the project", shownArticle().first)
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(menu) }

        menu.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertEquals(ChangeLanguageActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Starting the language screen added no back step, so one back undoes About the project
        // and returns to Contact.
        main.onBackPressed()
        assertEquals("Contact", shownArticle().first)
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(section())
        // With no section left in the container, back finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}

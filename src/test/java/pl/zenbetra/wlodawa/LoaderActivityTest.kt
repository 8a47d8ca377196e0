package pl.zenbetra.wlodawa

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.version.VersionProvider
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class LoaderActivityTest {

    @Test
    fun firstStartDownloadsStoresAndOpensMain() {
        val loader = Robolectric.buildActivity(LoaderActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { next = shadowOf(loader).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(3.0, VersionProvider.getLocalVersion(app))
        assertEquals(4, RouteProvider.getLocations(app)!!.size)
        assertNotNull(runBlocking { ArticlesProvider.getArticle(app, ArticlesProvider.Keys.ARTICLE_CONTACT) })
    }
}

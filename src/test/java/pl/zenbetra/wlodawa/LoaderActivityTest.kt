/*
 * Exercises the start-up loader. Whether it downloads depends on the stored version. When it is
 * offline with nothing stored it offers retry or quit, and after a failed download it stores
 * nothing. The REST layer returns unexpected answers either as failures or as the raw code and
 * body.
 */
package pl.zenbetra.wlodawa

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.rest.Http
import pl.zenbetra.wlodawa.rest.Parameter
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs
import pl.zenbetra.wlodawa.version.VersionProvider

@RunWith(RobolectricTestRunner::class)
class LoaderActivityTest {

    private fun startLoader() = Robolectric.buildActivity(LoaderActivity::class.java).setup().get()

    private fun awaitMainActivity() {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun article() = runBlocking { ArticlesProvider.getArticle(app, ArticlesProvider.Keys.ARTICLE_CONTACT) }

    @Test
    fun firstStartDownloadsStoresAndOpensMain() {
        startLoader()
        awaitMainActivity()
        // 3.0 and 4 are what the first download stores; the next test relies on the same 3.0.
        assertEquals(3.0, VersionProvider.getLocalVersion(app))
        assertEquals(4, RouteProvider.getLocations(app)!!.size)
        assertNotNull(article())
    }

    @Test
    fun sameVersionOpensMainWithoutDownload() {
        // Storing that same version first means the loader finds nothing newer, so the article and
        // the route stay empty.
        Prefs.put(app, 3.0, VersionProvider.KEY_VERSION)
        startLoader()
        awaitMainActivity()
        assertNull(article())
        assertNull(RouteProvider.getRoute(app))
    }

    @Test
    fun noNetworkAndNoDataAsksToTryAgainOrQuit() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be restored before the retry.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val loader = startLoader()
        val retry = awaitDialog(R.string.first_run_connection_warning)
        assertEquals(app.getString(R.string.try_again), retry.getButton(DialogInterface.BUTTON_POSITIVE).text)

        connectivity.setActiveNetworkInfo(network)
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMainActivity()

        connectivity.setActiveNetworkInfo(null)
        // Clearing the version makes the data count as missing again; checkData is then called on
        // the same loader rather than on a new one.
        Prefs.put<Double>(app, null, VersionProvider.KEY_VERSION)
        loader.checkData()
        awaitDialog(R.string.first_run_connection_warning).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(loader.isFinishing)
    }

    @Test
    fun failedDownloadShowsErrorAndStoresNoVersion() {
        offline {
            startLoader()
            awaitDialog(R.string.error_try_again)
        }
        assertNull(VersionProvider.getLocalVersion(app))
        // Taking the next started activity finds none, so the loader opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unexpectedAnswersComeBackAsFailures() {
        answering(200, "<html>maintenance</html>") {
            assertFalse(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
            // A 200 answer with an HTML body makes the route download report false and the remote
            // version fall back to 0.0, compared exactly.
            assertEquals(0.0, runBlocking { VersionProvider.getRemoteVersion(app) }, 0.0)
        }
        for (code in listOf(201, 302)) answering(code, "moved") {
            for (method in listOf(Http.Method.POST, Http.Method.GET)) {
                val result = runBlocking { Http.RequestBuilder("http://api.example/guides").method(method).params(Parameter("id", 1)).send() }
                // For 201 and 302, on both POST and GET, the code and body must come back
                // unchanged.
                assertEquals(listOf(code.toString(), "moved"), listOf(result.code.toString(), result.response))
            }
        }
    }
}

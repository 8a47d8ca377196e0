package pl.zenbetra.wlodawa

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.zenbetra.wlodawa.article.ArticlesProvider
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

    private fun awaitDialog(message: Int): AlertDialog {
        waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        return dialog
    }

    private fun article() = runBlocking { ArticlesProvider.getArticle(app, ArticlesProvider.Keys.ARTICLE_CONTACT) }

    @Test
    fun firstStartDownloadsStoresAndOpensMain() {
        startLoader()
        awaitMainActivity()
        assertEquals(3.0, VersionProvider.getLocalVersion(app))
        assertEquals(4, RouteProvider.getLocations(app)!!.size)
        assertNotNull(article())
    }

    @Test
    fun sameVersionOpensMainWithoutDownload() {
        Prefs.put(app, 3.0, VersionProvider.KEY_VERSION)
        startLoader()
        awaitMainActivity()
        assertNull(article())
        assertNull(RouteProvider.getRoute(app))
    }

    @Test
    fun noNetworkAndNoDataAsksToTryAgainOrQuit() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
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
        Prefs.put<Double>(app, null, VersionProvider.KEY_VERSION)
        loader.checkData()
        awaitDialog(R.string.first_run_connection_warning).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(loader.isFinishing)
    }

    @Test
    fun failedDownloadShowsErrorAndStoresNoVersion() {
        // The backend can't be reached: every request goes to a closed port.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "9")
        try {
            startLoader()
            awaitDialog(R.string.error_try_again)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
        assertNull(VersionProvider.getLocalVersion(app))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

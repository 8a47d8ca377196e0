/*
 * Drives LocationActivity over the downloaded test route in English. It checks what the screen
 * shows for a location and when it marks one visited: on request, or when the last known fix is
 * within 50 m. It also checks how the audio button downloads, caches, plays, pauses and seeks, and
 * how a gallery photo opens for zooming. Each test starts from a fresh route download in setUp,
 * and locations are picked by luuid.
 */
package pl.zenbetra.wlodawa

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import pl.zenbetra.wlodawa.location.LocationActivity
import pl.zenbetra.wlodawa.media.GalleryFragment
import pl.zenbetra.wlodawa.media.ZoomableImageActivity
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs
import uk.co.senab.photoview.PhotoView
import java.io.File
import java.io.IOException
import com.google.gson.Gson
import pl.zenbetra.wlodawa.location.Location

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocationClient::class])
class LocationActivityTest {

    @Before
    fun downloadRoute() {
        // Registers Picasso's provider so that image loads made by the screens have a context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // lastFix lives on the shadow class, so a fix set by one test would otherwise carry over
        // to the next.
        ShadowFusedLocationClient.lastFix = null
        Prefs.put(app, "en", "lang")
        assertTrue(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
    }

    private fun open(luuid: String, showNextButton: Boolean = false, setVisited: Boolean = false): LocationActivity {
        // first throws if the route has no such luuid.
        val location = RouteProvider.getLocations(app)!!.first { it.luuid == luuid }
        return Robolectric.buildActivity(LocationActivity::class.java,
            LocationActivity.intent(app, location, showNextButton, setVisited)).setup().get()
    }

    /**
     * Reads the route back from storage, so it sees what the activity wrote.
     */
    private fun visited(luuid: String) = RouteProvider.getLocations(app)!!.first { it.luuid == luuid }.isVisited

    @Test
    fun showsTheLocationWithItsGalleryAndMarksItVisitedWhenAsked() {
        val screen = open("9dec", showNextButton = true, setVisited = true)
        assertEquals("Great Synagogue", screen.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(shadowOf(screen.findViewById<WebView>(R.id.wvDescription)).lastLoadDataWithBaseURL.data.contains("baroque synagogue"))
        // Two gallery pages, with one tab indicator for each.
        assertEquals(2, screen.findViewById<ViewPager>(R.id.vpGallery).adapter!!.count)
        assertEquals(2, screen.findViewById<TabLayout>(R.id.tabPagerIndicators).tabCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.containerAudio).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btContinue).visibility)
        assertTrue(visited("9dec"))

        // With the defaults, the continue button stays hidden and the location is not marked; its
        // indicator tabs and audio container are hidden too.
        val plain = open("a51c")
        assertEquals(View.GONE, plain.findViewById<View>(R.id.tabPagerIndicators).visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.containerAudio).visibility)
        assertEquals(View.GONE, plain.findViewById<View>(R.id.btContinue).visibility)
        assertFalse(visited("a51c"))
    }

    @Test
    fun aLocationWithin50MetresOfTheDeviceIsMarkedVisited() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowFusedLocationClient.lastFix = android.location.Location("fused").apply { latitude = 51.5478; longitude = 23.5526 }
        open("a51c") // 42 m away
        ShadowFusedLocationClient.lastFix = android.location.Location("fused").apply { latitude = 51.5501; longitude = 23.5471 }
        open("77b2") // 62 m away
        // Both fixes are measured against the 50 m limit: 42 m marks a51c, while 62 m leaves 77b2
        // unmarked. The looper is idled first so that posted work has run.
        ShadowLooper.idleMainLooper()
        assertTrue(visited("a51c"))
        assertFalse(visited("77b2"))
        // A point without its longitude is not measured.
        val partial = Gson().fromJson("""{"luuid":"x","name":"X","latLng":"51.5478"}""", Location::class.java)
        // This passes as long as building the screen does not throw.
        Robolectric.buildActivity(LocationActivity::class.java, LocationActivity.intent(app, partial)).setup()
    }

    @Test
    fun playDownloadsTheAudioOnceThenPlaysPausesAndSeeks() {
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "synagogue.mp3")
        // Sets a duration of 185 500 ms and no preparation delay for the file's path, so playback
        // works once the file is on disk.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(185_500, 0))
        var screen = open("9dec")

        offline {
            screen.findViewById<View>(R.id.btPlay).performClick()
            screen.findViewById<View>(R.id.btPlay).performClick() // while the first tap loads
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            idle()
        }
        assertEquals(app.getString(R.string.audio_download_error), ShadowToast.getTextOfLatestToast())
        // Two taps give one toast, so the second tap adds no second failure.
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(screen.mp)

        // Leaving while the audio downloads: the file is kept, and no player starts.
        val left = Robolectric.buildActivity(LocationActivity::class.java, screen.intent).setup()
        // Lets the new screen finish its setup before the tap.
        ShadowLooper.idleMainLooper()
        left.get().findViewById<View>(R.id.btPlay).performClick()
        ShadowLooper.shadowMainLooper().runOneTask() // the download starts
        // The activity is torn down while the download runs; the wait below ends only once the
        // whole file is written.
        left.pause().stop().destroy()
        waitUntil { file.length() == 16_680L }
        idle()
        assertNull(left.get().mp)

        screen.findViewById<View>(R.id.btPlay).performClick()
        // mp holds the player; it stays null until playback can start.
        waitUntil { screen.mp?.isPlaying == true }
        // The file still has the length the earlier download wrote.
        assertEquals(16_680, file.length())
        // 185 500 ms in whole seconds gives a bar that counts 185 seconds.
        assertEquals(185, screen.findViewById<SeekBar>(R.id.seekBarAudio).max)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btPause).visibility)
        // Progress 65 out of 185 leaves 185 − 65 = 120 s.
        shadowOf(screen.findViewById<SeekBar>(R.id.seekBarAudio)).onSeekBarChangeListener
            .onProgressChanged(screen.findViewById(R.id.seekBarAudio), 65, true)
        // 120 s were left at the seek; the player's clock goes on meanwhile
        waitUntil { screen.findViewById<TextView>(R.id.tvAudioTimer).text.matches(Regex("0(2:00|1:5[0-9])")) }
        screen.findViewById<View>(R.id.btPause).performClick()
        assertFalse(screen.mp!!.isPlaying)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btPlay).visibility)

        // Another visit plays the cached file: no download, even offline.
        offline {
            screen = open("9dec")
            screen.findViewById<View>(R.id.btPlay).performClick()
            waitUntil { screen.mp?.isPlaying == true }
        }

        // A file that won't play: the walker is told, and the next tap tries again.
        val broken = File(file.parentFile, "mikvah.mp3").apply { writeText("broken") }
        // The shadow player throws for this file's data source, so preparing it fails on every
        // attempt.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.path), IOException("unplayable"))
        screen = open("1f03")
        repeat(2) {
            screen.findViewById<View>(R.id.btPlay).performClick()
            idle()
            assertNull(screen.mp)
        }
        // One toast from the offline taps plus one for each of the two taps here makes 3.
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun aTappedGalleryPhotoShowsZoomable() {
        val controller = Robolectric.buildActivity(LocationActivity::class.java,
            LocationActivity.intent(app, RouteProvider.getLocations(app)!!.first { it.luuid == "9dec" })).setup()
        // Recreated first, so the tap goes to the gallery page that exists after recreation.
        controller.recreate()
        val screen = controller.get()
        ShadowLooper.idleMainLooper()
        val page = screen.supportFragmentManager.fragments.filterIsInstance<GalleryFragment>().first()
        page.ivPhoto.performClick()
        val zoom = shadowOf(app).nextStartedActivity
        assertEquals("http://api.example/media/synagogue.png", zoom.getStringExtra(ZoomableImageActivity.EXTRA_PHOTO_URL))

        val zoomed = Robolectric.buildActivity(ZoomableImageActivity::class.java, zoom).setup().get()
        waitUntil { zoomed.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        // The bitmap that replaced the spinner must be 160 px wide.
        assertEquals(160, (zoomed.findViewById<PhotoView>(R.id.photoView).drawable as BitmapDrawable).bitmap.width)

        val missing = Robolectric.buildActivity(ZoomableImageActivity::class.java,
            ZoomableImageActivity.intent(app, "http://api.example/media/missing.png")).setup().get()
        // A missing image must also end the spinner; nothing else is checked for it.
        waitUntil { missing.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
    }
}

/*
 * Opens the walk list from MainActivity over the downloaded English route. It checks the rows and
 * that tapping a row opens its location. It also checks that starting the walk needs a location
 * provider before the map opens in ROUTE_WITH_LOCATION mode. The second test recreates the list
 * and then leaves it while it loads.
 */
package pl.zenbetra.wlodawa

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pl.zenbetra.wlodawa.location.Location
import pl.zenbetra.wlodawa.location.LocationActivity
import pl.zenbetra.wlodawa.location.LocationsListFragment
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs

@RunWith(RobolectricTestRunner::class)
class LocationsListFragmentTest {

    @Test
    fun listsTheRouteAndOpensALocationOrTheWalk() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // English, so the titles match the strings below.
        Prefs.put(app, "en", "lang")
        assertTrue(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btWalk).performClick()
        ShadowLooper.idleMainLooper()
        // The walk button puts the list into the content container.
        val list = main.supportFragmentManager.findFragmentById(R.id.containerFragment) as LocationsListFragment
        val rows = list.view!!.findViewById<RecyclerView>(R.id.rvLocations)
        // findViewHolderForAdapterPosition finds only rows that are laid out.
        val row = { i: Int -> rows.findViewHolderForAdapterPosition(i)!!.itemView }
        assertEquals(4, rows.adapter!!.itemCount)
        assertEquals(listOf("Great Synagogue", "Mikvah", "Market – Czworobok", "Judenrat house"),
            (0..3).map { row(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
        // Speaker icons show on the first two rows only.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            (0..3).map { row(it).findViewById<View>(R.id.ivSpeaker).visibility })
        // Row 1 still shows the ic_logo resource, while row 0's thumbnail turns into a loaded
        // bitmap.
        assertEquals(R.drawable.ic_logo, shadowOf(row(1).findViewById<ImageView>(R.id.ivThumb).drawable).createdFromResId)
        waitUntil { row(0).findViewById<ImageView>(R.id.ivThumb).drawable is BitmapDrawable }

        row(1).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(LocationActivity::class.java.name, opened.component!!.className)
        // Row 1 is the Mikvah, 1f03.
        assertEquals("1f03", (opened.getSerializableExtra(LocationActivity.EXTRA_LOCATION) as Location).luuid)

        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With both providers off the walk does not start, and a toast asks for location instead.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        list.view!!.findViewById<View>(R.id.btStartWalk).performClick()
        assertEquals(app.getString(R.string.turn_on_location), ShadowToast.getTextOfLatestToast())

        // GPS alone is enough.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        list.view!!.findViewById<View>(R.id.btStartWalk).performClick()
        ShadowLooper.idleMainLooper()
        val map = main.supportFragmentManager.findFragmentById(R.id.containerFragment) as MapFragment
        assertEquals(MapFragment.Mode.ROUTE_WITH_LOCATION, map.mode)
    }

    @Test
    fun theListComesBackRecreatedAndLeavingItEarlyGoesWithoutACrash() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Prefs.put(app, "en", "lang")
        assertTrue(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // navigate is called directly with the menu id rather than through the button.
        controller.get().navigate(R.id.menuWalk)
        ShadowLooper.idleMainLooper()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        val list = controller.get().supportFragmentManager.findFragmentById(R.id.containerFragment) as LocationsListFragment
        // After recreation the list is found again in the container and holds all 4 rows.
        assertEquals(4, list.rvLocations.adapter!!.itemCount)

        controller.get().navigate(R.id.menuWalk)
        val crashes = uncaught {
            controller.get().supportFragmentManager.executePendingTransactions() // the list starts loading
            // The activity is torn down while the list loads; uncaught returns whatever was thrown
            // in the block, and the test expects nothing.
            controller.pause().stop().destroy()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}

/*
 * Tests MapFragment with no real map. A GoogleMap built over a FakeRenderer proxy records every
 * marker and polyline the fragment adds, and the fused location client is shadowed to report a
 * chosen fix. The route comes from RouteProvider's download. openMap() shows the fragment, hands
 * it the fake map and fires the map-loaded callback in the renderer's place; tests then read
 * markers, polylines and recorded calls, or fire the listeners the fragment registered.
 */
package pl.zenbetra.wlodawa

import android.Manifest
import android.content.DialogInterface
import android.view.View
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import pl.zenbetra.wlodawa.location.Location
import pl.zenbetra.wlodawa.location.LocationActivity
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocationClient::class])
class MapFragmentTest {

    /**
     * Declared before map so it exists when map's initializer runs; constructing it also installs
     * fakes into the bitmap-descriptor and camera-update factories, so icons and camera updates
     * come back as wrapped lists of method name and arguments.
     */
    private val renderer = FakeRenderer()
    /**
     * Each added marker's options, paired with the fake marker object handed back, which a fired
     * info-window listener takes as its argument.
     */
    private val markers = mutableListOf<Pair<MarkerOptions, Any>>()
    /**
     * Holds only polylines still drawn: a fake polyline's remove drops its options from this list.
     */
    private val polylines = mutableListOf<PolylineOptions>()
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * addMarker's fake answers getTitle from its options; every other call falls to FakeRenderer's
     * defaults.
     */
    private val map = GoogleMap(renderer.fake(IGoogleMapDelegate::class.java) { method, args ->
        when (method.name) {
            "addMarker" -> renderer.fake(method.returnType) { asked, _ ->
                if (asked.name == "getTitle") (args[0] as MarkerOptions).title else null
            }.also { markers += args[0] as MarkerOptions to it }
            "addPolyline" -> renderer.fake(method.returnType) { asked, _ ->
                if (asked.name == "remove") polylines.remove(args[0]) else null
            }.also { polylines += args[0] as PolylineOptions }
            else -> null
        }
    })

    @Before
    fun downloadRoute() {
        // lastFix is static and shared, so each test starts with no fix until it sets one.
        ShadowFusedLocationClient.lastFix = null
        Prefs.put(app, "en", "lang")
        // The route data must be on disk, in English, before the activity starts.
        assertTrue(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
    }

    private fun openMap(mode: MapFragment.Mode): MapFragment {
        main.runFragment(MapFragment.newInstance(mode))
        ShadowLooper.idleMainLooper()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.containerFragment) as MapFragment
        // No real map will call back, so the fragment gets the fake map by hand and the load
        // callback it registered is then fired.
        fragment.onMapReady(map)
        renderer.fire("setOnMapLoadedCallback")
        ShadowLooper.idleMainLooper()
        return fragment
    }

    private fun fix(lat: Double, lng: Double) = android.location.Location("gps").apply { latitude = lat; longitude = lng }

    @Test
    fun markersShowVisitsAndAnInfoWindowOpensItsLocation() {
        // Visiting 9dec before opening turns the first marker's pin grey, as the icon list checks.
        RouteProvider.updateLocationVisited(app, "9dec")
        val fragment = openMap(MapFragment.Mode.LOCATIONS_ONLY)

        assertEquals(listOf("Great Synagogue", "Market &ndash; Czworobok", "Judenrat house", "Mikvah"), markers.map { it.first.title })
        assertEquals(listOf(R.mipmap.pin_greyed, R.mipmap.pin, R.mipmap.pin, R.mipmap.pin),
            markers.map { (ObjectWrapper.unwrap<List<Any>>(it.first.icon.zzb()))[1] })
        assertEquals(listOf("newLatLngZoom", LatLng(51.5478, 23.5520), 16f), renderer.last("moveCamera")[0])
        assertEquals(View.GONE, fragment.btStartWalk.visibility)

        // Firing with Mikvah's fake marker opens its location, 1f03, with the next button
        // requested.
        renderer.fire("setOnInfoWindowClickListener", markers[3].second)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("1f03", (opened.getSerializableExtra(LocationActivity.EXTRA_LOCATION) as Location).luuid)
        assertTrue(opened.getBooleanExtra(LocationActivity.EXTRA_SHOW_NEXT_BUTTON, false))
    }

    @Test
    fun backToTheMapShowsItAsWhenFirstOpened() {
        val fragment = openMap(MapFragment.Mode.LOCATIONS_ONLY)
        main.navigate(R.id.menuContact)
        ShadowLooper.idleMainLooper()
        // Clearing the records leaves only what the recreated view adds after back.
        markers.clear()
        renderer.calls.clear()
        main.onBackPressed()
        ShadowLooper.idleMainLooper()
        // Back restores the same fragment instance, but its view, and so its map, is new.
        assertSame(fragment, main.supportFragmentManager.findFragmentById(R.id.containerFragment))
        fragment.onMapReady(map) // the new view's map
        renderer.fire("setOnMapLoadedCallback")
        ShadowLooper.idleMainLooper()

        assertEquals(4, markers.size)
        // With nothing visited, the camera centre differs from the first test's, where 9dec was
        // visited.
        assertEquals(listOf("newLatLngZoom", LatLng(51.5488, 23.5495), 16f), renderer.last("moveCamera")[0])
        assertEquals(View.GONE, fragment.btStartWalk.visibility)
        renderer.fire("setOnInfoWindowClickListener", markers[0].second)
        assertEquals(LocationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun walkLeadsToTheNearestUnvisitedLocationAndTrimsTheRoute() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ShadowFusedLocationClient.lastFix = fix(51.5520, 23.5440)
        val fragment = openMap(MapFragment.Mode.LOCATIONS_ONLY)
        // With permissions granted, the map's my-location layer is turned on.
        assertEquals(listOf(true), renderer.last("setMyLocationEnabled"))

        fragment.btStartWalk.performClick()
        val question = awaitDialog(R.string.start_navigation_question_nearest)
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The route is fetched in the background; waitUntil keeps the main looper running until a
        // polyline is drawn.
        waitUntil { polylines.isNotEmpty() }
        val route = polylines.single().points
        assertEquals(listOf(51.5520, 23.5440, 51.5501, 23.5462),
            listOf(route.first().latitude, route.first().longitude, route.last().latitude, route.last().longitude).map { Math.round(it * 1e5) / 1e5 })
        assertTrue(polylines.single().pattern!!.any { it is Dot })

        // The walker reaches the fourth point of the route: it is drawn from there to the end.
        renderer.fire("setOnMyLocationChangeListener", ObjectWrapper.wrap(fix(route[3].latitude, route[3].longitude)))
        // single() also proves that the old polyline was removed before the trimmed one was added.
        assertEquals(route.subList(3, route.size), polylines.single().points)
    }

    @Test
    fun aWalkFromFarAwayIsRoutedAllTheWayInParts() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowFusedLocationClient.lastFix = fix(51.8520, 23.5440) // 33 km north
        // ROUTE_WITH_LOCATION asks the navigation question as soon as the map loads, with no click
        // on btStartWalk.
        openMap(MapFragment.Mode.ROUTE_WITH_LOCATION)
        awaitDialog(R.string.start_navigation_question_nearest).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { polylines.isNotEmpty() }
        val route = polylines.single().points
        // Though the fix is far outside the town, one polyline runs from it to the same end as in
        // the nearby walk.
        assertEquals(listOf(51.8520, 23.5440, 51.5501, 23.5462),
            listOf(route.first().latitude, route.first().longitude, route.last().latitude, route.last().longitude).map { Math.round(it * 1e5) / 1e5 })
    }

    @Test
    fun turningThePhoneWhileTheRouteLoadsKeepsTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowFusedLocationClient.lastFix = fix(51.5520, 23.5440)
        openMap(MapFragment.Mode.LOCATIONS_ONLY).btStartWalk.performClick()
        awaitDialog(R.string.start_navigation_question_nearest).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper() // the route's request is on its way
        // Collects exceptions that reach the default handler while the activity is recreated and
        // the pending request finishes; none may occur.
        val crashes = uncaught {
            controller.recreate()
            idle(20) // and ends
        }
        assertEquals(listOf<Throwable>(), crashes)
        val again = controller.get().supportFragmentManager.findFragmentById(R.id.containerFragment) as MapFragment
        assertEquals(MapFragment.Mode.LOCATIONS_ONLY, again.mode)
    }

    @Test
    fun congratulatesWhenEveryLocationIsVisited() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowFusedLocationClient.lastFix = fix(51.5520, 23.5440)
        // All four locations shown on the map are marked visited, so the all-visited dialog is
        // awaited in place of the navigation question.
        for (luuid in listOf("9dec", "a51c", "77b2", "1f03")) RouteProvider.updateLocationVisited(app, luuid)
        openMap(MapFragment.Mode.ROUTE_WITH_LOCATION)
        awaitDialog(R.string.all_locations_visited)
    }
}

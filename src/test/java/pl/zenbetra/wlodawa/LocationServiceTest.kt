/*
 * Checks the location service, both from MainActivity and on its own. The walker's answer to the
 * service question is stored and decides how, or whether, the service starts. Leaving the app
 * stops the service unless the answer was always. A fix near an unvisited location raises a
 * notification that opens that location, and the stopper activity stops the service only on yes.
 * setUp resets the static navigation flag and the shadow settings switch, then downloads the
 * English route.
 */
package pl.zenbetra.wlodawa

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import pl.zenbetra.wlodawa.location.Location
import pl.zenbetra.wlodawa.location.LocationActivity
import pl.zenbetra.wlodawa.location.LocationService
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSettingsClient::class])
class LocationServiceTest {

    /**
     * Added to each fix's time, so every simulated fix is later than the one before.
     */
    private var fixes = 0L
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun downloadRoute() {
        MapFragment.isNavigationResumed = false
        ShadowSettingsClient.settingsOn = true
        Prefs.put(app, "en", "lang")
        assertTrue(runBlocking { RouteProvider.downloadAndSaveRoute(app) })
    }

    /**
     * Takes the next started service: null when none started, 0 when it carries no start type.
     */
    private fun startedServiceType() = shadowOf(app).nextStartedService?.getIntExtra(LocationService.EXTRA_SERVICE_START_TYPE, 0)

    @Test
    fun serviceChoiceIsStoredAndStartsTheServiceOnceSettingsAreConfirmed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening MainActivity asks for both location permissions, coarse first.
        assertEquals(locationPermissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*locationPermissions)
        main.onRequestPermissionsResult(123, locationPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        // Each triple is an answer, the stored value and the start type. No stores forbidden and
        // starts no service; the neutral button stores if_running and starts type 2; yes stores
        // always and starts type 1.
        for ((button, stored, startType) in listOf(Triple(DialogInterface.BUTTON_NEGATIVE, "forbidden", null),
                Triple(DialogInterface.BUTTON_NEUTRAL, "if_running", 2), Triple(DialogInterface.BUTTON_POSITIVE, "always", 1))) {
            // The first question appears after the permission grant without a call; later ones are
            // opened by hand.
            if (button != DialogInterface.BUTTON_NEGATIVE) main.showLocationServiceAlertDialog()
            awaitDialog(R.string.location_service_question).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(stored, Prefs.get<String>(app, "service_permission"))
            assertEquals(startType, startedServiceType())
        }

        // Settings that still need the walker's yes start nothing until the answer comes back.
        ShadowSettingsClient.settingsOn = false
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertNull(startedServiceType())
        // The stored choice is still always from the last pass of the loop, so confirming the
        // settings starts type 1.
        shadowOf(again).callOnActivityResult(MainActivity.RC_LOCATION_SERVICE, Activity.RESULT_OK, null)
        assertEquals(1, startedServiceType())
    }

    @Test
    fun leavingTheAppStopsTheServiceUnlessAlways() {
        Prefs.put(app, MainActivity.SERVICE_PERMISSION_IF_RUNNING, "service_permission")
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        // nextStoppedService is taken here, so the null below refers only to the second activity.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        Prefs.put(app, MainActivity.SERVICE_PERMISSION_ALWAYS, "service_permission")
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun aFixNearAnUnvisitedLocationAlertsTheWalker() {
        shadowOf(app).grantPermissions(*locationPermissions)
        RouteProvider.updateLocationVisited(app, "9dec")
        val start = Intent(app, LocationService::class.java).putExtra(LocationService.EXTRA_SERVICE_START_TYPE, 1)
        // Only created; onStartCommand is called directly below with the same intent.
        val controller = Robolectric.buildService(LocationService::class.java, start).create()
        val service = controller.get()
        // 1 is START_STICKY.
        assertEquals(1, service.onStartCommand(start, 0, 1))
        val ongoing = shadowOf(service).lastForegroundNotification
        // Tapping the ongoing notification opens the stopper.
        assertEquals(ServiceStopperActivity::class.java.name, shadowOf(ongoing.contentIntent).savedIntent.component!!.className)

        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        val fix = { lat: Double, lng: Double ->
            gps.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis() + (++fixes)
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS) // updates come at most every 5 s
        }
        fix(51.54882, 23.54952) // beside the Great Synagogue, visited
        fix(51.5520, 23.5440) // far from everything
        // Neither the visited synagogue nor a distant point raises the alert.
        assertNull(notifications.getNotification("my_service", 1))

        fix(51.54702, 23.54402) // beside the Mikvah
        val alert = notifications.getNotification("my_service", 1)
        assertEquals(app.getString(R.string.location_found_nearby, "Mikvah"), alert.extras.getCharSequence("android.text").toString())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("my_service").importance)
        val opens = shadowOf(alert.contentIntent).savedIntent
        assertEquals("1f03", (opens.getSerializableExtra(LocationActivity.EXTRA_LOCATION) as Location).luuid)
        // The alert opens the Mikvah (1f03) and asks for it to be marked visited.
        assertTrue(opens.getBooleanExtra(LocationActivity.EXTRA_SET_VISITED, false))

        // This flag is static and shared with the map, so it is reset in finally and again in
        // setUp to keep it out of other checks.
        MapFragment.isNavigationResumed = true
        try {
            fix(51.54690, 23.54390) // 15 m on: closer fixes are not passed on
        } finally {
            MapFragment.isNavigationResumed = false
        }
        // With navigation resumed, the test expects a LocationActivity start to have been recorded
        // by now.
        assertEquals(LocationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The walker opens the alert: the Mikvah is visited now, and a fix beside it alerts no more.
        Robolectric.buildActivity(LocationActivity::class.java, opens).setup()
        // Cancelled so that any new alert would show up in the check below.
        manager.cancel("my_service", 1)
        fix(51.54702, 23.54402)
        assertNull(notifications.getNotification("my_service", 1))

        // A stopped service takes no more fixes.
        controller.destroy()
        fix(51.54782, 23.55202) // beside the Market
        // The service was destroyed before this fix, so the Market raises nothing.
        assertNull(notifications.getNotification("my_service", 1))
    }

    @Test
    fun stopperStopsTheServiceOnYesOnly() {
        for ((button, stops) in listOf(DialogInterface.BUTTON_NEGATIVE to false, DialogInterface.BUTTON_POSITIVE to true)) {
            val stopper = Robolectric.buildActivity(ServiceStopperActivity::class.java).setup().get()
            // The negative answer comes first, then the positive one, and each pass builds a new
            // stopper.
            awaitDialog(R.string.location_service_close_confirmation).getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(stopper.isFinishing)
            // The stopper finishes on both answers; only yes leaves a stop request for
            // LocationService.
            assertEquals(stops, shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name)
        }
    }
}

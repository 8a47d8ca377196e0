/*
 * Runs as a foreground service that follows GPS fixes and alerts the user when they come within 50
 * metres of an unvisited location on the current route. onStartCommand loads the route, seeds the
 * last known fix through init and posts the ongoing notification. onLocationChanged then passes
 * each newer fix to checkNearby, which reloads the route and either opens LocationActivity at
 * once, when MapFragment reports navigation as resumed, or posts a tappable notification.
 * updateTime lets through only fixes newer than the last one seen, and the static isRunning flag
 * tracks whether the service is alive.
 */
package pl.zenbetra.wlodawa.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.location.Criteria
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import pl.zenbetra.wlodawa.MapFragment
import pl.zenbetra.wlodawa.R
import pl.zenbetra.wlodawa.ServiceStopperActivity
import pl.zenbetra.wlodawa.route.Route
import pl.zenbetra.wlodawa.route.RouteProvider

class LocationService : Service(), LocationListener {

    /**
     * Set only on API 26 and up, in onStartCommand; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: String
    /**
     * Time in milliseconds of the newest fix accepted. It starts at 0, so any first fix with a
     * time is taken.
     */
    private var updateTime: Long = 0
    var location: android.location.Location? = null
    var route: Route? = null

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The caller picks the restart mode through the extra. With no intent or no extra,
        // START_NOT_STICKY is used, and the result is what onStartCommand returns at the end.
        val startType = intent?.getIntExtra(EXTRA_SERVICE_START_TYPE, START_NOT_STICKY)
            ?: START_NOT_STICKY
        isRunning = true
        // checkNearby reads the route again on every fix, so visits marked since then count.
        route = RouteProvider.getRoute(applicationContext)
        init()
        // Tapping the ongoing notification opens ServiceStopperActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, ServiceStopperActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel()
            NotificationCompat.Builder(this, channel)
        } else {
            NotificationCompat.Builder(this)
        }
        startForeground(1, builder.setContentTitle(getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.location_service_notification_description)))
                .setContentText(getString(R.string.location_service_notification_description))
                .setSmallIcon(R.drawable.ic_logo).setContentIntent(pendingIntent).build())
        return startType
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    /**
     * Seeds location with the newest last-known fix across every provider. It then asks for GPS
     * updates at most every 5000 ms and only after 5 m of movement.
     */
    fun init() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val providers = manager.allProviders
        for (provider in providers) {
            val location = manager.getLastKnownLocation(provider)
            // Example: fixes at times 100 and 300 from two providers leave updateTime at 300 and
            // location at the second fix, in either order.
            if (location != null && location.time > updateTime) {
                updateTime = location.time
                this.location = location
            }
            if (location == null) {
                val crit = Criteria()
                crit.accuracy = Criteria.ACCURACY_FINE
            }
        }
        // Location permission must already be granted, since without it this call throws
        // SecurityException.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5F, this)
    }

    override fun onLocationChanged(location: android.location.Location) {
        // A fix that is not newer than updateTime, including one already taken in init, is
        // ignored, so checkNearby runs once per new fix.
        if (location.time > updateTime) {
            updateTime = location.time
            this.location = location
            checkNearby(location)
        }
    }

    /**
     * Alerts for at most one place per fix: the first unvisited location with coordinates, in
     * route order, that lies under 50 metres away.
     */
    fun checkNearby(userLocation: android.location.Location) {
        route = RouteProvider.getRoute(applicationContext)
        val locations = route?.locations ?: emptyArray()
        for (location in locations) {
            // Visited places and places whose latLng gives no coordinates are skipped, which also
            // keeps the !! below from throwing.
            if (location.isVisited) continue
            if (location.lat == null || location.lng == null) continue
            val localLoc = android.location.Location("")
            localLoc.latitude = location.lat!!
            localLoc.longitude = location.lng!!
            // distanceTo returns metres, so a place 30 m away triggers an alert and one 60 m away
            // does not.
            val distance = localLoc.distanceTo(userLocation)
            if (distance < 50) {
                // While the navigation screen is resumed, the detail screen opens at once.
                // NEW_TASK is required to start an activity from a service.
                if (MapFragment.isNavigationResumed) {
                    val intent = LocationActivity.intent(applicationContext, location, false, true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else {
                    createGhettoLocationNotification(location)
                }
                break
            }
        }
    }

    /**
     * Status and provider changes are not acted on; only new fixes matter here.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }

    override fun onProviderEnabled(provider: String) { }

    override fun onProviderDisabled(provider: String) { }

    /**
     * Posts a tappable alert that opens LocationActivity for the place in a new task, clearing
     * whatever task was there.
     */
    private fun createGhettoLocationNotification(ghettoLocation: Location) {
        val intent = LocationActivity.intent(applicationContext, ghettoLocation, false, true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // With UPDATE_CURRENT and request code 0, a later alert replaces the earlier intent's
        // extras, so a tap opens the newest place.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses the channel made in onStartCommand; this runs only after a fix, which comes
            // after that method.
            NotificationCompat.Builder(this, channel)
        } else {
            NotificationCompat.Builder(this)
        }

        // The place name fills the placeholder in location_found_nearby.
        val title = String.format(getString(R.string.location_found_nearby), ghettoLocation.name)
        val notification = builder.setContentTitle(getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(title))
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and up the channel id doubles as the tag. Because the id is fixed, each new
        // alert replaces the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.notify(channel, 1, notification)
        } else {
            manager.notify(1, notification)
        }
    }

    /**
     * Registers the channel under the id my_service and returns that id. Creating an existing id
     * again adds no second channel.
     */
    private fun createNotificationChannel(): String {
        val id = "my_service"
        val channelName = "fron_location_service"
        val channel = NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            lightColor = Color.BLUE
            // High importance, so the nearby-location alerts show.
            importance = NotificationManager.IMPORTANCE_HIGH
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        return id
    }

    /**
     * Shared across the process, so other code can check whether the service is alive without
     * binding to it.
     */
    companion object {
        var isRunning: Boolean = false
        const val EXTRA_SERVICE_START_TYPE = "ex_start_type"
    }

}

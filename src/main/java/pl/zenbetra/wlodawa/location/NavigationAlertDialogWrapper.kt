/*
 * Picks one site from the given array and asks the user whether to start navigating there. create
 * records the activity and listener and checks for location permission. Without it, the first
 * unvisited site is taken directly; with it, the fused location provider's last known fix is
 * fetched and the closest unvisited site to it is chosen. continueWithFoundLocation then shows
 * either a congratulation dialog or a yes/no dialog whose positive button hands the fix and the
 * site to the listener. create must run first, because it sets the lateinit context the dialogs
 * use.
 */
package pl.zenbetra.wlodawa.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

import pl.zenbetra.wlodawa.R
import pl.zenbetra.wlodawa.tools.UiUtils

class NavigationAlertDialogWrapper {
    lateinit var context: Activity
    var isPermissionGranted: Boolean = false
    var navigationClickListener: ClickListener? = null
    var lastKnownLocation: android.location.Location? = null

    fun create(
        context: Activity,
        locations: Array<Location>,
        navigationClickListener: ClickListener,
    ) {
        this.context = context
        this.navigationClickListener = navigationClickListener

        // Either coarse or fine permission is enough. The flag is kept and later chooses the
        // dialog wording.
        isPermissionGranted = (ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

        // Without location access, offer the first unvisited location in list order
        if (!isPermissionGranted) {
            continueWithFoundLocation(locations.firstOrNull { !it.isVisited })
            return
        }

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        // When the provider has no last fix, onSuccess receives null and no dialog is shown at
        // all.
        fusedLocationClient.lastLocation.addOnSuccessListener(
            object : OnSuccessListener<android.location.Location> {
                override fun onSuccess(location: android.location.Location?) {
                    if (location != null) {
                        // Stored so the positive button can pass it on. It stays null on the path
                        // without permission.
                        lastKnownLocation = location
                        continueWithFoundLocation(findNearestUnvisitedLocation(location, locations))
                    }
                }
            })
    }

    /**
     * A null site means there is no candidate: every site is visited, or, on the permission path,
     * no unvisited site has both coordinates.
     */
    fun continueWithFoundLocation(location: Location?) {
        if (location == null) {
            showGratzDialog()
        } else {
            showNavigationDialog(location)
        }
    }

    fun showGratzDialog() {
        UiUtils.showAlertDialog(context, context.getString(R.string.all_locations_visited))
    }

    fun showNavigationDialog(location: Location) {
        // The question says nearest or first to match how the site was picked in create.
        val message = context.getString(
            if (isPermissionGranted) R.string.start_navigation_question_nearest else R.string.start_navigation_question_first)
        val alertDialog = UiUtils.showAlertDialog(context, message)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.yes),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    // lastKnownLocation is null when permission was missing, so the listener must
                    // accept a missing fix.
                    navigationClickListener?.onNavigationStartClicked(lastKnownLocation, location)
                    di?.dismiss()
                }
            })
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.no),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    di?.dismiss()
                }
            })
    }

    /**
     * Linear scan over unvisited sites that have both coordinates, returning null when none
     * remain. Because only a strictly smaller distance replaces the current best, ties keep the
     * earlier site: distances of 120 m, 80 m and 80 m select the second site.
     */
    fun findNearestUnvisitedLocation(
        userLocation: android.location.Location,
        locations: Array<Location>,
    ): Location? {
        var closestLocation: Location? = null
        var distance: Float? = null

        for (location in locations.filter { !it.isVisited && it.lat != null && it.lng != null }) {
            // This platform Location exists only to carry the site's coordinates, so that
            // distanceTo can measure from the user in metres.
            val siteLocation = android.location.Location("")
            siteLocation.longitude = location.lng!!
            siteLocation.latitude = location.lat!!

            // The first candidate seeds the minimum. Both variables are always set together, so
            // the first branch is taken for the first candidate only.
            if (closestLocation == null && distance == null) {
                distance = userLocation.distanceTo(siteLocation)
                closestLocation = location
            } else {
                val newDistance = userLocation.distanceTo(siteLocation)
                if (newDistance < distance!!) {
                    distance = newDistance
                    closestLocation = location
                }
            }
        }

        return closestLocation
    }

    private fun startNavigation(context: Context, location: Location) {
        if (location.lat != null && location.lng != null) {
            val uri =
                Uri.parse("http://maps.google.com/maps?daddr=${location.lat},${location.lng}")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            Toast.makeText(context, context.getString(R.string.error_try_again), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The site argument is the first unvisited one, not the nearest, when permission was missing.
     */
    public interface ClickListener {
        fun onNavigationStartClicked(
            lastKnownLocation: android.location.Location?,
            nearestUnvisitedLocation: Location,
        )
    }
}

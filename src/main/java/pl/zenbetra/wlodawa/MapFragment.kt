/*
 * Shows a set of locations as markers on a map and can draw a walking route from the user's
 * position to an unvisited location, trimming the route as the user walks. onCreateView asks for
 * the map, and onMapReady places the markers, centres the camera once the map has loaded, and sets
 * up the permission request and the navigation offer. The navigation dialog calls back
 * onNavigationStartClicked, which fetches the route through getDirections and draws it with
 * addPolyline. addPolyline installs locationListener, and that listener redraws the line from the
 * user's current point. googleMap and locations are set only in onMapReady, so the other methods
 * that use them depend on it having run first; directionLatLngList, lastKnownLocation and poly are
 * read and replaced by both the listener and addPolyline.
 */
package pl.zenbetra.wlodawa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.location.DirectionsResponseModel
import pl.zenbetra.wlodawa.location.Location
import pl.zenbetra.wlodawa.location.LocationActivity
import pl.zenbetra.wlodawa.location.NavigationAlertDialogWrapper
import pl.zenbetra.wlodawa.rest.Http
import pl.zenbetra.wlodawa.rest.Parameter
import pl.zenbetra.wlodawa.route.RouteProvider

/**
 * Instances come from newInstance, which keeps mode in the arguments; onCreate reads it back, so a
 * fragment the system recreates has its mode too.
 */
class MapFragment : Fragment(), OnMapReadyCallback, NavigationAlertDialogWrapper.ClickListener {

    private var fusedLocationClient: FusedLocationProviderClient? = null

    lateinit var locations: Array<Location>
    lateinit var mapFragment: SupportMapFragment
    lateinit var mode: Mode
    lateinit var btStartWalk: View

    /**
     * The one route line on the map. addPolyline removes it before drawing a new one, so routes
     * never pile up.
     */
    var poly: Polyline? = null
    private var googleMap: GoogleMap? = null
    /**
     * The position the route and camera are based on. It is set when navigation starts and again
     * by locationListener, and it is the reference point for the 10 m movement threshold.
     */
    var lastKnownLocation: android.location.Location? = null
    private var askedForNavigation = false
    var dialog: ProgressDialogFragment? = null
    private var onMapReadyOnce = false
    private var markers: ArrayList<Marker> = arrayListOf()
    /**
     * The part of the route not yet walked. getDirections fills it, and addPolyline replaces it
     * with a shorter tail when given a nonzero index.
     */
    var directionLatLngList: List<LatLng> = emptyList()
    /**
     * Kept so that onDestroy can cancel a route request that is still running.
     */
    private var directionsJob: Job? = null

    /**
     * In LOCATIONS_ONLY mode the walk button opens navigation on click. In ROUTE_WITH_LOCATION
     * mode the navigation dialog opens as soon as the map has loaded.
     */
    enum class Mode {
        ROUTE_WITH_LOCATION,
        LOCATIONS_ONLY
    }

    override fun onResume() {
        super.onResume()
        // The flag lives in the companion object, so it is shared by every instance and is true
        // only between onResume and onPause.
        isNavigationResumed = true
        if (googleMap != null && mode != Mode.LOCATIONS_ONLY) {
            mapFragment.getMapAsync(this)
        }
    }

    override fun onPause() {
        super.onPause()
        isNavigationResumed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // A route still being fetched has no screen left to draw on.
        directionsJob?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mode = requireArguments().getSerializable(ARG_MODE) as Mode
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        btStartWalk = view.findViewById(R.id.btStartWalk)
        // A new view (as on Back) brings a new map, which gets the whole setup again.
        onMapReadyOnce = false
        askedForNavigation = false
        mapFragment.getMapAsync(this)
        return view
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // onResume calls getMapAsync again, so this guard keeps the marker, listener and
        // permission setup to one run per view; onCreateView resets it.
        if (!onMapReadyOnce) {
            onMapReadyOnce = true
            this.googleMap = googleMap
            locations = RouteProvider.getLocations(context!!)!!

            // Clears markers from an earlier map before drawMarkers adds new ones. drawMarkers
            // clears them again itself.
            markers.forEach { it.remove() }
            val firstUnvisited = drawMarkers()

            googleMap.setOnMapLoadedCallback {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(firstUnvisited, 16f)
                // This runs in the map-loaded callback, so the camera moves to the first unvisited
                // location at zoom 16 only once tiles can be shown.
                GlobalScope.launch(Dispatchers.Main) {
                    googleMap.moveCamera(cameraUpdate)
                }
                val werePermissionsGranted = ActivityCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                        requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

                // Navigation is offered at most once per view, and only when coarse or fine
                // permission is already held. Without permission the walk button is hidden.
                if (!askedForNavigation && werePermissionsGranted) {
                    askedForNavigation = true
                    if (mode == Mode.LOCATIONS_ONLY) {
                        btStartWalk.setOnClickListener {
                            if (!isLocationEnabled()) {
                                Toast.makeText(requireContext(), getString(R.string.turn_on_location), Toast.LENGTH_SHORT).show()
                            } else {
                                val nadw = NavigationAlertDialogWrapper()
                                nadw.create(activity!!, locations, this)
                                // After the dialog is created, the fragment switches to route
                                // mode, so onResume then re-requests the map as it does for route
                                // mode.
                                mode = Mode.ROUTE_WITH_LOCATION
                                btStartWalk.visibility = View.GONE
                            }
                        }
                    } else {
                        val nadw = NavigationAlertDialogWrapper()
                        nadw.create(activity!!, locations, this)
                        btStartWalk.visibility = View.GONE
                    }
                }else{
                    btStartWalk.visibility = View.GONE
                }
            }

            // Marker titles are location names, so a click on an info window is mapped back to its
            // location by name.
            googleMap.setOnInfoWindowClickListener { marker ->
                runLocationActivity(marker.title)
            }

            // The request is made only when both permissions are denied, since either one is
            // enough.
            if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), RC_PERMISSION)
                return
            }
            showUserLocation()
        }
    }

    /**
     * Returns true if either GPS or network location is on. A provider that throws while being
     * checked counts as off.
     */
    fun isLocationEnabled(): Boolean {
        val lm = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }

        return gpsEnabled || networkEnabled
    }

    /**
     * Rebuilds every marker from locations and returns the position of the first unvisited
     * location, in array order, that has coordinates. Locations without both lat and lng get no
     * marker and cannot be returned.
     */
    fun drawMarkers(): LatLng {
        markers.forEach { it.remove() }

        val builder = LatLngBounds.builder()
        // Visited locations get the greyed pin and the rest get the normal pin.
        val greenMarker = BitmapDescriptorFactory.fromResource(R.mipmap.pin)
        val greyedMarker = BitmapDescriptorFactory.fromResource(R.mipmap.pin_greyed)
        markers = arrayListOf()
        var firstUnvisited: LatLng? = null
        for (location in locations) {
            if (location.lat != null && location.lng != null) {
                val latLng = LatLng(location.lat!!, location.lng!!)
                builder.include(latLng)
                val marker = googleMap!!.addMarker(MarkerOptions().position(latLng)
                        .icon(if (location.isVisited) greyedMarker else greenMarker)
                        .title(location.name))
                markers.add(marker)
                if (!location.isVisited && firstUnvisited == null) {
                    println("========" + location.name)
                    firstUnvisited = latLng
                }
            }
        }
        // If every location with coordinates is visited, or none has coordinates, this fixed
        // position is returned instead.
        return firstUnvisited ?: LatLng(51.5455179, 23.5555593)
    }

    /**
     * Starts LocationActivity once for each location whose name equals the title. Two locations
     * with the same name would start it twice.
     */
    fun runLocationActivity(title: String) {
        for (location in locations) {
            if (location.name == title)
                startActivity(LocationActivity.intent(context!!, location, true))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_PERMISSION) {
            // The fold is true if any result is granted. For example, [DENIED, GRANTED] gives
            // false or false, then false or true, which is true. An empty result array gives false
            // and shows the toast.
            if (grantResults.fold(false, { a, b -> a or (b == PackageManager.PERMISSION_GRANTED) }))
                showUserLocation()
            else
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(context!!, "Nie przyznano uprawnień do lokalizacji", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showUserLocation() {
        googleMap?.isMyLocationEnabled = true
    }

    /**
     * Called by NavigationAlertDialogWrapper, since this fragment is passed to it as the listener.
     * Without a known position no route is requested.
     */
    override fun onNavigationStartClicked(lastKnownLocation: android.location.Location?, nearestUnvisitedLocation: Location) {

        if (lastKnownLocation != null) {
            this.lastKnownLocation = lastKnownLocation
            // The coroutine runs on the main thread and suspends in getDirections. The progress
            // dialog is closed and the line drawn only after the route list has arrived.
            directionsJob = GlobalScope.launch(Dispatchers.Main) {
                directionLatLngList = getDirections( lastKnownLocation, nearestUnvisitedLocation.toAndroidLocation())

                dialog?.dismiss()
                addPolyline(directionLatLngList)
                // Route changes are tracked only after the first route is on the map.
                googleMap?.setOnMyLocationChangeListener(locationListener)
            }


        } else {
            Toast.makeText(requireContext(), getString(R.string.location_permissions_denied), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Ignores updates within 10 m of lastKnownLocation. It then looks for the first route point,
     * in order, that lies less than 20 m from the user. If it finds one, the route is cut to start
     * there. If it finds none, the whole remaining route is redrawn. Example: the user moves 12 m
     * and route point 3 is the first within 20 m, so the route becomes points 3 onward.
     */
    val locationListener = object : GoogleMap.OnMyLocationChangeListener {
        override fun onMyLocationChange(location: android.location.Location?) {
            if (lastKnownLocation != null) {
                var distance = lastKnownLocation?.distanceTo(location)
                val moreThan10Meters = (distance ?: 0f) > 10
                if (!moreThan10Meters) return
            }


            lastKnownLocation = location
            val routePointLocation = android.location.Location("")
            var foundCloseLoc  = false
            // Redraw the route from the first route point that is close to the user
            for ((index, routePoint) in directionLatLngList.withIndex()) {
                routePointLocation.latitude = routePoint.latitude
                routePointLocation.longitude = routePoint.longitude
                println("==========MORE THEN 10 METERS  "+routePointLocation.distanceTo(location))
                if (routePointLocation.distanceTo(location) < 20) {
                    // The listener is removed before the redraw. addPolyline installs it again
                    // when it finishes, so updates continue after each redraw.
                    googleMap?.setOnMyLocationChangeListener(null)

                    addPolyline(directionLatLngList, index)
                    foundCloseLoc = true
                    break
                }
            }

            if (!foundCloseLoc){
                googleMap?.setOnMyLocationChangeListener(null)
                addPolyline(directionLatLngList)
            }
        }
    }

    /**
     * Requests a walking route from the Directions web API and returns its overview polyline as
     * points. With partial set, the single decoded response is returned as it is. Otherwise a
     * route of 30 km or more is split into shorter requests that are joined together. Any
     * exception thrown inside the request handling shows a toast and yields an empty list.
     */
    suspend fun getDirections(origin: android.location.Location, destination: android.location.Location, partial: Boolean = false): List<LatLng> {
        // The progress dialog is shown only if none with this tag is already attached. The nested
        // partial requests therefore don't stack dialogs, and the dialog field keeps the one that
        // is showing.
        if (childFragmentManager.findFragmentByTag("TAG") == null) {
            dialog = ProgressDialogFragment()
            dialog!!.show(childFragmentManager, "TAG")
        }

        println(">>>>>>>>>>>>>>>>>origin " + origin)
        println(">>>>>>>>>>>>>>>>>dest " + destination)
        println(">>>>>>>>>>>>>>>>>>< " + partial)



        return GlobalScope.async(Dispatchers.Main) {
            val http = Http.RequestBuilder("https://maps.googleapis.com/maps/api/directions/json")
                    .params(
                            Parameter("origin", "${origin.latitude},${origin.longitude}"),
                            Parameter("destination", "${destination.latitude},${destination.longitude}"),
                            Parameter("mode", "walking"),
                            Parameter("key", getString(R.string.google_api_key_map))
                    )
                    .method(Http.Method.GET)

            val response = http.send()

            try {
                val directionsResponse = response.getCastedResponse(DirectionsResponseModel::class.java)


                if (partial) {
                    return@async PolyUtil.decode(directionsResponse?.polyLine)

                } else {
                    // Long routes are requested again in parts of about 30 km each
                    if (directionsResponse!!.routes[0].legs[0].distance.value / 30_000 != 0) {
                        var partLocation = origin
                        val partedPolyline = arrayListOf<LatLng>()
                        var requestChunkIndex = 1
                        directionsResponse.routes[0].legs[0].steps.forEachIndexed { index, directionsStep ->
                            val toLocation = android.location.Location("")
                            toLocation.latitude = directionsStep.end_location.lat
                            toLocation.longitude = directionsStep.end_location.lng
                            // Each cut is made at the end of the first step whose straight-line
                            // distance from the origin passes the next multiple of 30 km. For
                            // example, steps ending 29 km, 31 km and 62 km away cut at the 31 km
                            // step and then at the 62 km step. The counter rises by one for each
                            // cut, even if a single step passes several multiples.
                            if (origin.distanceTo(toLocation).toInt() > 30_000 * requestChunkIndex) {
                                if(partedPolyline.size > 0)
                                    println(">>>>>>>>>>>>>>>>>last  " + partedPolyline[partedPolyline.size-1])
                                // Each part is requested from the previous cut point to this
                                // step's end, so the pieces join end to end.
                                val polyPart = getDirections(partLocation, toLocation, true)
                                partLocation = toLocation
                                println(">>>>>>>>>>>>>>>>>first new " + polyPart[0])
                                requestChunkIndex++
                                partedPolyline.addAll(polyPart)
                            }
                        }
                        // The last stretch, from the last cut point to the destination
                        partedPolyline.addAll(getDirections(partLocation, destination, true))
                        return@async partedPolyline
                    } else {
                        return@async PolyUtil.decode(directionsResponse.polyLine)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), getString(R.string.cannot_find_route), Toast.LENGTH_SHORT).show()
                e.printStackTrace()
                return@async emptyList<LatLng>()
            }
        }.await()
    }

    /**
     * Draws directionLatLngList as a dotted line. With a nonzero index, it first replaces that
     * list with the tail of latLng starting at index. With index 0 the field is drawn as it is, so
     * the latLng argument is used only for trimming.
     */
    fun addPolyline(latLng: List<LatLng>, index: Int = 0, moveCamera: Boolean = true) {
        poly?.remove()

        if (index != 0) {
            try {
                // An index past the end throws here. The exception is printed and the old list is
                // kept and drawn.
                directionLatLngList = latLng.subList(index,
                        latLng.size)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (lastKnownLocation != null) {
            // The camera moves to the user's last known position at zoom 19, which is closer than
            // the overview zoom of 16 used in onMapReady.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(lastKnownLocation!!.latitude, lastKnownLocation!!.longitude), 19f)
            GlobalScope.launch(Dispatchers.Main) {
                googleMap?.moveCamera(cameraUpdate)
            }
        }
        println("======add polyline")
        poly = googleMap?.addPolyline(PolylineOptions()
                .addAll(directionLatLngList)
                .width(15f)
                .pattern(listOf(Dot(), Gap(15f)))
                .color(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark)))

        // The listener is installed again after every redraw, so redraws keep following the user's
        // movement.
        googleMap?.setOnMyLocationChangeListener(locationListener)
    }

    companion object {
        /**
         * The request code used in onMapReady and matched in onRequestPermissionsResult.
         */
        const val RC_PERMISSION = 123
        var isNavigationResumed = false
        private const val ARG_MODE = "mode"
        fun newInstance(mode: Mode) = MapFragment().apply { arguments = Bundle().apply { putSerializable(ARG_MODE, mode) } }
    }

}

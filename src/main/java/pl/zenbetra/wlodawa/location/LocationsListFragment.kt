/*
 * Shows a list of locations and a button to start a walk. onViewCreated launches a main-thread
 * coroutine that loads the locations from RouteProvider, moves one entry into place and binds the
 * list to the RecyclerView through LocationAdapter. Only then does it hide the progress view and
 * wire the start button. Item clicks open LocationActivity for that item. The start button opens
 * MapFragment in route mode when a GPS or network provider is on, and shows a toast otherwise. The
 * load job is kept so onDestroyView can cancel it.
 */
package pl.zenbetra.wlodawa.location

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.ItemClickListener
import pl.zenbetra.wlodawa.MapFragment
import pl.zenbetra.wlodawa.R
import pl.zenbetra.wlodawa.route.RouteProvider

/**
 * Instances come from newInstance; the system recreates one through the no-arg constructor.
 */
class LocationsListFragment : Fragment(), ItemClickListener<Location> {

    /**
     * Bound in onCreateView. The coroutine reads these views, so they must be set before
     * onViewCreated runs.
     */
    lateinit var progressView: View
    lateinit var rvLocations: RecyclerView
    lateinit var btStartWalk: View

    /**
     * Assigned only when the load finishes; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locations: Array<Location>
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_locations_list, container, false)
        progressView = view.findViewById(R.id.progressView)

        rvLocations = view.findViewById(R.id.rvLocations)


        btStartWalk = view.findViewById(R.id.btStartWalk)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on the main dispatcher because it touches views, and is cancelled with them.
        loadJob = GlobalScope.launch (Dispatchers.Main) {
            val list = ArrayList<Location>()
            // Both !! throw if the fragment has no context or the provider returns null.
            list.addAll(RouteProvider.getLocations(context!!)!!)

            // Move location "1f03" to directly after location "9dec" (or to the front if "9dec" is absent)
            var iLocationFrom = list.indexOfFirst { it.luuid == "1f03" }
            if(iLocationFrom != -1) {
                val locationFrom = list[iLocationFrom]
                list.removeAt(iLocationFrom)

                // The index is taken after the removal, so items that followed the moved one have
                // shifted left. For example, [1f03, a, 9dec] becomes [a, 9dec], where 9dec sits at
                // 1, so 1f03 is inserted at 2.
                var iLocationTo = list.indexOfFirst { it.luuid == "9dec" } + 1
                list.add(iLocationTo, locationFrom)
            }

            locations = list.toTypedArray()

            val rvAdapter = LocationAdapter(context!!, locations, this@LocationsListFragment)

            rvLocations.layoutManager = LinearLayoutManager(context!!)
            rvLocations.adapter = rvAdapter

            progressView.visibility = View.GONE

            // The listener is attached only after loading, so taps on the button during loading do
            // nothing.
            btStartWalk.setOnClickListener (object : View.OnClickListener{
                override fun onClick(v: View?) {
                    if(isLocationEnabled()) {
                        val fragment = MapFragment.newInstance(MapFragment.Mode.ROUTE_WITH_LOCATION)
                        // The back stack entry lets Back return to this list.
                        activity!!.supportFragmentManager.beginTransaction()
                                .replace(R.id.containerFragment, fragment)
                                .addToBackStack(fragment.javaClass.name)
                                .commit()
                    } else {
                        Toast.makeText(requireContext(), getString(R.string.turn_on_location), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadJob?.cancel()
    }

    companion object {
        fun newInstance(): LocationsListFragment {
            return LocationsListFragment()
        }
    }

    /**
     * position is unused; only the item is passed on.
     */
    override fun onItemClick(position: Int, item: Location) {
        startActivity(LocationActivity.intent(context!!, item))
    }

    fun isLocationEnabled(): Boolean {

        // A provider whose query throws counts as disabled. The result is true if either the GPS
        // or the network provider is on.
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var gps_enabled = false
        var network_enabled = false

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
        }

        return gps_enabled || network_enabled
    }
}

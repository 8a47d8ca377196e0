/*
 * Hosts the app's main screen: a toolbar with a hamburger button and a drawer list, plus shortcut
 * buttons. Both the drawer and the buttons go through navigate, which swaps fragments into one
 * container and keeps a back stack. On creation it runs a chain of steps. First it checks location
 * permission. Then it reads the user's stored choice about the location service, asking for it in
 * a dialog if none is stored. Next it checks the device location settings through Play services,
 * and finally it starts LocationService. startServiceSticky carries the chosen start mode across
 * the settings-resolution round trip, and onDestroy stops the service unless the stored choice is
 * "always".
 */
package pl.zenbetra.wlodawa

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.article.ArticleFragment
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.location.LocationService
import pl.zenbetra.wlodawa.location.LocationsListFragment
import pl.zenbetra.wlodawa.tools.Prefs

class MainActivity : BaseActivity(), DrawerAdapter.OnItemClick {

    /**
     * Remembers the mode from the last checkLocationServices call, because onActivityResult gets
     * no such argument back after the system settings dialog.
     */
    var startServiceSticky: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_hamburger)

        setupDrawer()

        btAboutGhetto.setOnClickListener { navigate(R.id.menuAboutGhetto) }
        btMap.setOnClickListener { navigate(R.id.menuMap) }
        btWalk.setOnClickListener { navigate(R.id.menuWalk) }
        btAboutProject.setOnClickListener { navigate(R.id.menuAboutProject) }
        btContact.setOnClickListener { navigate(R.id.menuContact) }

        askForPermission()
    }

    fun askForPermission() {
        // Only asks when both location permissions are denied; if either one is granted the flow
        // continues as granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_DENIED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // Below API 23 this branch takes the not-granted path, which ends the chain without
            // starting anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code 123 is the one onRequestPermissionsResult matches on.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 123
                )
            } else {
                afterPermissions(false)
            }
        } else {
            afterPermissions(true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 123) {
            // Despite its name, this flag is an OR over the results, so one granted entry is
            // enough: [DENIED, GRANTED] gives true. An empty result array leaves it false.
            var allPermissionFine = false
            for (grant in grantResults) {
                allPermissionFine = allPermissionFine || grant == PackageManager.PERMISSION_GRANTED
            }
            if (allPermissionFine) {
                afterPermissions(true)
            } else {
                afterPermissions(false)
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        "Nie przyznano uprawnień do lokalizacji",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    /**
     * Does nothing when permission is missing. Otherwise it branches on the choice stored under
     * "service_permission". With nothing stored it asks via a dialog. "always" starts the service
     * sticky, and "if_running" starts it non-sticky. "forbidden" or any other value does nothing.
     */
    private fun afterPermissions(isGranted: Boolean) {
        if (isGranted) {
            val servicePermission =
                Prefs.get(this, String::class.java, "service_permission")
            when (servicePermission) {
                null -> {
                    showLocationServiceAlertDialog()
                }
                SERVICE_PERMISSION_ALWAYS -> {
                    // run location service
                    checkLocationServices(true)
                }
                SERVICE_PERMISSION_IF_RUNNING -> {
                    checkLocationServices(false)
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of three answers. Each answer is
     * stored under the same key, and later launches skip the dialog through afterPermissions.
     */
    fun showLocationServiceAlertDialog() {
        GlobalScope.launch(Dispatchers.Main) {
            val dialog = AlertDialog.Builder(
                ContextThemeWrapper(
                    this@MainActivity,
                    R.style.AlertDialogCustom
                )
            )
                .setMessage(R.string.location_service_question)
                .setNegativeButton(R.string.no) { dialog, _ ->
                    Prefs.put(this@MainActivity, SERVICE_PERMISSION_FORBIDDEN, "service_permission")
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.if_open) { dialog, _ ->
                    checkLocationServices(false)
                    Prefs.put(this@MainActivity, SERVICE_PERMISSION_IF_RUNNING, "service_permission")
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.always) { dialog, _ ->
                    Prefs.put(this@MainActivity, SERVICE_PERMISSION_ALWAYS, "service_permission")
                    checkLocationServices(true)
                    dialog.dismiss()
                }
                .setCancelable(false).create()
            dialog.show()
        }
    }

    /**
     * Asks the settings client whether high-accuracy location is currently possible. On success
     * the service starts straight away. A resolvable failure opens the system dialog, whose
     * outcome returns through onActivityResult with RC_LOCATION_SERVICE. Any other failure is
     * ignored, so the service does not start.
     */
    fun checkLocationServices(sticky: Boolean) {
        startServiceSticky = sticky
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())

        // These listeners are registered with the activity, so the Tasks API drops them when the
        // activity stops.
        task.addOnSuccessListener(this, OnSuccessListener<LocationSettingsResponse> {
            startLocationService(sticky)
        })

        task.addOnFailureListener(this, OnFailureListener { e ->
            if (e is ResolvableApiException) {
                e.startResolutionForResult(this@MainActivity, RC_LOCATION_SERVICE)
            }
        })
    }

    /**
     * Starts the service only if ActivityManager does not already list it. The "ex_start_type"
     * extra carries either Service.START_STICKY or Service.START_NOT_STICKY, depending on the
     * flag.
     */
    fun startLocationService(isSticky: Boolean) {
        if (!isMyServiceRunning(LocationService::class.java)) {
            println("================= 1 location service ${LocationService.isRunning}")
            val intent = Intent(this, LocationService::class.java)
            intent.putExtra(
                "ex_start_type", if (isSticky) {
                    Service.START_STICKY
                } else {
                    Service.START_NOT_STICKY
                }
            )
            startService(intent)
        }
    }

    /**
     * Inflates the drawer menu into a standalone MenuBuilder instead of the toolbar. DrawerAdapter
     * renders that menu and reports clicks back through onDrawerItemClick.
     */
    fun setupDrawer() {
        val menu = MenuBuilder(this)
        menuInflater.inflate(R.menu.drawer, menu)
        rvDrawerMenu.layoutManager = LinearLayoutManager(this)
        rvDrawerMenu.adapter = DrawerAdapter(this, menu, this)
    }

    /**
     * Scans every running service the system reports and compares fully qualified class names. On
     * newer Android versions the list is limited to the app's own services, which covers
     * LocationService.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Drawer clicks share the toolbar path, so they close the drawer and navigate in the same way.
     */
    override fun onDrawerItemClick(menuItem: MenuItem) {
        onOptionsItemSelected(menuItem)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        println("------drawer ${item.itemId}")
        // The hamburger opens the drawer. Any other item closes it. navigate then receives
        // android.R.id.home, which matches no branch, so no fragment changes.
        if (item.itemId == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START)
        } else {
            drawerLayout.closeDrawer(Gravity.START)
        }
        navigate(item.itemId)
        return true
    }

    /**
     * Maps a menu id to a new fragment instance. The language item launches ChangeLanguageActivity
     * instead and yields null, as do unknown ids, so no transaction runs for them.
     */
    fun navigate(@IdRes itemId: Int) {
        val fragment = when (itemId) {
            R.id.menuAboutGhetto -> ArticleFragment.newInstance(ArticlesProvider.Keys.ARTICLE_ABOUT_GHETTO)
            R.id.menuMap -> MapFragment.newInstance(MapFragment.Mode.LOCATIONS_ONLY)
            R.id.menuWalk -> LocationsListFragment.newInstance()
            R.id.menuAboutProject -> ArticleFragment.newInstance(ArticlesProvider.Keys.ARTICLE_ABOUT_PROJECT)
            R.id.menuContact -> ArticleFragment.newInstance(ArticlesProvider.Keys.ARTICLE_CONTACT)
            R.id.menuChangeLang -> {
                startActivity(ChangeLanguageActivity.intent(this))
                null
            }
            else -> null
        }
        fragment?.apply {
            runFragment(this)
        }
    }

    /**
     * Every navigation pushes a new back-stack entry named after the fragment class, even when the
     * same screen is chosen twice in a row.
     */
    fun runFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.containerFragment, fragment)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    /**
     * Back pops one fragment at a time. Once the container is empty, the default handling runs.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * With "if_running", and also with no choice or "forbidden", the service is stopped together
     * with the activity. Only "always" leaves it running.
     */
    override fun onDestroy() {
        super.onDestroy()
        val servicePermission =
            Prefs.get(this, String::class.java, "service_permission")
        if (servicePermission != SERVICE_PERMISSION_ALWAYS) {
            stopService(Intent(this, LocationService::class.java));
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK starts the service. If the user declines the settings change, the service
        // stays stopped until the next launch. Any exception from starting it is printed instead
        // of crashing the activity.
        if (requestCode == RC_LOCATION_SERVICE && resultCode == Activity.RESULT_OK) {
            try {
                startLocationService(startServiceSticky)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {

        /**
         * Request code for the settings resolution, kept distinct from the permission request code
         * 123.
         */
        const val RC_LOCATION_SERVICE = 102
        /**
         * These three values are the only ones afterPermissions and onDestroy act on under the
         * "service_permission" key.
         */
        const val SERVICE_PERMISSION_FORBIDDEN = "forbidden"
        const val SERVICE_PERMISSION_IF_RUNNING = "if_running"
        const val SERVICE_PERMISSION_ALWAYS = "always"

        /**
         * Builds an explicit Intent that opens this activity from the given context.
         */
        fun intent(context: Context) = Intent(context, MainActivity::class.java)
    }
}

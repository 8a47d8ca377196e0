/*
 * Asks the user to confirm stopping LocationService. Yes stops the service. Both answers dismiss
 * the dialog and finish the activity, so the activity exists only for this one question.
 */
package pl.zenbetra.wlodawa

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import pl.zenbetra.wlodawa.location.LocationService

class ServiceStopperActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_stopper)

        AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.location_service_close_confirmation)
                .setPositiveButton(R.string.yes) { di, i ->
                    val intent = Intent(this, LocationService::class.java)
                    stopService(intent)
                    di.dismiss()
                    finish()
                }.setNegativeButton(R.string.no) { di, i ->
                    di.dismiss()
                    finish()
                }.create().show()
    }
}

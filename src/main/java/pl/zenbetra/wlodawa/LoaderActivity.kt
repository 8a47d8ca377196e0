/*
 * Shows a splash screen, then decides whether article and route data must be fetched before
 * MainActivity opens. After a 2-second fade-in, checkData compares the remote and local version
 * numbers. On a mismatch, downloadData fetches both data sets in the background and stores the
 * remote version only if both succeed. Otherwise the main screen opens directly. With no network
 * and no local version, a dialog offers retry or quit instead.
 */
package pl.zenbetra.wlodawa

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import kotlinx.android.synthetic.main.activity_loader.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pl.zenbetra.wlodawa.article.ArticlesProvider
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.Prefs
import pl.zenbetra.wlodawa.tools.UiUtils
import pl.zenbetra.wlodawa.version.VersionProvider

class LoaderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_LAYOUT_NO_LIMITS lets the splash layout extend under the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.activity_loader)

        // checkData starts only once the 2000 ms fade has finished.
        containerSplash.animate().alpha(1f).setDuration(2000).withEndAction {
            checkData()
        }
    }

    fun checkData() {
        GlobalScope.launch(Dispatchers.Main) {

            // This blocks only when both conditions hold; with no network but a stored local
            // version, the flow continues to the version check.
            if (getConnectionType(this@LoaderActivity) == 0
                    && VersionProvider.getLocalVersion(this@LoaderActivity) == null) {
                UiUtils.showAlertDialog(this@LoaderActivity,
                        getString(R.string.first_run_connection_warning)).apply {
                    setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.try_again),
                            { dialog, _ ->
                                dialog.dismiss()
                                // Retry re-runs the whole check, including the network test.
                                checkData()
                            })

                    setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.quit),
                            { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            })
                }

                // Returning here keeps the version comparison from running while the dialog is
                // shown.
                return@launch
            }

            val remote = VersionProvider.getRemoteVersion(this@LoaderActivity)
            val local = VersionProvider.getLocalVersion(this@LoaderActivity)

            // A null local version never equals the non-null remote Double, so it always leads to
            // a download.
            if (remote != local) {
                downloadData(remote)
            } else {
                runMainActivity()
            }
        }
    }

    fun downloadData(remoteVersion: Double) {
        // With no dispatcher given, launch runs on Dispatchers.Default, which keeps the downloads
        // off the main thread.
        GlobalScope.launch {
            // Both downloads always run, even when the first one fails
            val success = ArticlesProvider.downloadAndSaveArticles(this@LoaderActivity) and
                    RouteProvider.downloadAndSaveRoute(this@LoaderActivity)

            // A failed attempt leaves the old version in place, so the next check still sees a
            // mismatch and downloads again.
            if (success) {
                Prefs.put(this@LoaderActivity, remoteVersion, "key_version")
                runMainActivity()
            } else {
                // This coroutine runs on a background thread, so the error dialog is posted to the
                // UI thread.
                runOnUiThread {
                    UiUtils.showAlertDialog(this@LoaderActivity, getString(R.string.error_try_again))
                }
            }
        }
    }

    fun runMainActivity() {
        startActivity(MainActivity.intent(this@LoaderActivity))
        // Finishing removes the splash, so pressing back in MainActivity does not return to it.
        finish()
    }

    fun getConnectionType(context: Context): Int {
        var result = 0 // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, the active network's capabilities are tested with Wi-Fi first,
            // so a network reporting both Wi-Fi and VPN yields 2.
            cm?.run {
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    if (hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = 2
                    } else if (hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = 1
                    } else if (hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        result = 3
                    }
                }
            }
        } else {
            // Older versions check the legacy NetworkInfo type; any other type, or no active
            // network, leaves the result at 0.
            cm?.run {
                cm.activeNetworkInfo?.run {
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        result = 2
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        result = 1
                    } else if (type == ConnectivityManager.TYPE_VPN) {
                        result = 3
                    }
                }
            }
        }
        return result
    }
}

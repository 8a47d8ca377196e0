/*
 * Shows one tour location passed in through an Intent: its title, an HTML description in a
 * WebView, a swipeable media gallery and an optional audio reader with play, pause and a seek bar.
 * The location is marked visited when the caller's flag asks for it, or when the device's last
 * known position is under 50 metres from the location's coordinates. The audio file is looked up
 * in local storage by the last path segment of its URL and is downloaded only when it is not
 * there. prepareAudioFile then builds the MediaPlayer, whose prepared listener starts playback.
 * While audio plays, startTicker refreshes the remaining-time label and the seek bar every half
 * second, both counted in whole seconds. onPause pauses playback, and onDestroy cancels a pending
 * load and releases the player.
 */
package pl.zenbetra.wlodawa.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.LocationServices

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_location.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.BaseActivity
import pl.zenbetra.wlodawa.R
import pl.zenbetra.wlodawa.media.GalleryFragment
import pl.zenbetra.wlodawa.media.GalleryPagerAdapter
import pl.zenbetra.wlodawa.route.RouteProvider
import pl.zenbetra.wlodawa.tools.AudioHelper

class LocationActivity : BaseActivity() {

    /**
     * Null until an audio file is prepared, and null again after a failed load or onDestroy;
     * btPlay uses that null to tell a first play from a resume.
     */
    var mp: MediaPlayer? = null
    /**
     * The load started by the first play tap, kept so further taps are ignored while it runs and
     * so onDestroy can cancel it.
     */
    private var audioJob: Job? = null
    var showNextButton = false

    lateinit var location: Location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.showNextButton = intent.getBooleanExtra(EXTRA_SHOW_NEXT_BUTTON, false)
        // The cast relies on the Intent coming from intent() below, which always puts a Location
        // under this key.
        this.location = intent.getSerializableExtra(EXTRA_LOCATION) as Location

        // The caller's flag marks the visit at once; checkIsNearby can also mark it from position,
        // whatever this flag says.
        if(intent.getBooleanExtra(EXTRA_SET_VISITED, false)) {
            RouteProvider.updateLocationVisited(this, location.luuid)
        }

        checkIsNearby()

        println("==================tutoj ?" + location.name)

        if(showNextButton) {
            btContinue.visibility = View.VISIBLE
            // Continue only leaves the screen, returning to whichever screen opened it.
            btContinue.setOnClickListener { onBackPressed() }
        } else {
            btContinue.visibility = View.GONE
        }

        // disable audio if not provided
        if(location.reader.isNullOrEmpty()) {
            containerAudio.visibility = View.GONE
        }

        // description
        tvTitle.text = location.name
        if(location.desc != null) {
            val webSettings = wvDescription.settings
            webSettings.javaScriptEnabled = true

            wvDescription.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Runs once the HTML has loaded. It forces black body text through JavaScript,
                    // which is why javaScriptEnabled is set above, and only then swaps the spinner
                    // for the description.
                    view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"black\");")
                    view.visibility = View.VISIBLE
                    progressBarWeb.visibility = View.GONE
                }
            }
            wvDescription.setBackgroundColor(Color.TRANSPARENT)
            wvDescription.settings.domStorageEnabled = true
            wvDescription.settings.setAppCacheEnabled(true)
            wvDescription.settings.loadsImagesAutomatically = true
            wvDescription.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // The HTML comes from memory with a null base URL, so relative links inside it have no
            // base to resolve against.
            wvDescription.loadDataWithBaseURL(null, location.desc ?: "", "text/html", "UTF-8", null)
        } else {
            progressBarWeb.visibility = View.GONE
        }

        // media gallery
        val fragments = mutableListOf<androidx.fragment.app.Fragment>()
        // One gallery page per media item, built from that item's thumb.
        location.media.forEach { fragments.add(GalleryFragment.newInstance(it.thumb)) }
        vpGallery.adapter = GalleryPagerAdapter(supportFragmentManager, fragments.toTypedArray())
        // Page indicators are shown only for two or more pages and hidden for zero or one.
        if(fragments.size > 1) {
            tabPagerIndicators.setupWithViewPager(vpGallery, true)
        } else {
            tabPagerIndicators.visibility = View.GONE
        }

        progressView.visibility = View.GONE

        btPlay.setOnClickListener {
            // A null player means nothing is prepared yet. Later taps resume the existing player
            // instead of reloading the file, and taps while it loads are ignored.
            if(mp == null) {
                // first play
                if(audioJob?.isActive == true) return@setOnClickListener
                audioJob = GlobalScope.launch(Dispatchers.Main) {
                    try {
                        val url = location.reader
                        val parts = url?.split("/")
                        if(url == null || parts == null || parts.isEmpty()) {
                            return@launch
                        }
                        // The file name is the URL's last path segment; for example
                        // "a/b/intro.mp3" gives "intro.mp3". It is the key for both the storage
                        // lookup and the download.
                        val fileName = parts[parts.size-1]
                        var file = AudioHelper.getFileFromStorage(this@LocationActivity, fileName)
                        if(file != null) {
                            prepareAudioFile(file)
                        } else {
                            progressView.visibility = View.VISIBLE
                            file = AudioHelper.downloadFileAsync(this@LocationActivity, url, fileName)
                            progressView.visibility = View.GONE
                            // A null result means the download failed; no player is created, so
                            // the next tap tries again.
                            if(file == null) {
                                Toast.makeText(this@LocationActivity, getString(R.string.audio_download_error), Toast.LENGTH_SHORT).show()
                                return@launch
                            }
                            prepareAudioFile(file)
                        }
                    } catch (e: Exception) {
                        // Leaving the screen cancels the load. An unplayable file leaves no player
                        // behind, so the next tap tries again.
                        if(e is CancellationException) throw e
                        e.printStackTrace()
                        mp?.release()
                        mp = null
                        Toast.makeText(this@LocationActivity, getString(R.string.audio_download_error), Toast.LENGTH_SHORT).show()
                    }
                }

            } else {
                playAudio()
            }
        }

        btPause.setOnClickListener {
            pauseAudio()
        }

        seekBarAudio.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if(fromUser) {
                    // The seek bar counts whole seconds while seekTo takes milliseconds, so
                    // progress 42 seeks to 42000. Only user drags seek, because updateSeekbar's
                    // changes arrive with fromUser false.
                    mp?.seekTo(progress * 1000)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun checkIsNearby() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Without either location permission the check is skipped; no permission is requested
        // here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if(location.lng == null || location.lat == null) {
            return
        }
        fusedLocationClient.lastLocation.addOnSuccessListener { devLocation: android.location.Location? ->
            if(devLocation != null) {
                // A bare Location that serves only as the target point for distanceTo.
                val locLocation = android.location.Location("")
                locLocation.latitude = location.lat!!
                locLocation.longitude = location.lng!!
                // distanceTo returns metres, so a last fix under 50 m away counts as a visit.
                val distance = devLocation.distanceTo(locLocation)
                if(distance < 50) {
                    RouteProvider.updateLocationVisited(this@LocationActivity, location.luuid)
                }
            }
        }
    }

    /**
     * Every menu item, including the up arrow, acts as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    @Throws(IOException::class)
    fun prepareAudioFile(file: File) {
        // Reached only from the first-play path, while mp is still null.
        mp = MediaPlayer()
        mp!!.setDataSource(file.path)
        mp!!.setOnPreparedListener {
            // The seek bar range is in whole seconds; for example, a 125400 ms track gives a max
            // of 125.
            seekBarAudio.max = (mp?.duration ?: 0) / 1000
            playAudio()
        }
        mp!!.setOnCompletionListener {
            // On completion the controls reset: the play button shows again, the seek bar returns
            // to 0 and the label shows the full duration.
            pauseAudio()
            updateSeekbar(0)
            displayTimeLeft((mp?.duration ?: 0) / 1000, 0)
        }
        // The file is prepared synchronously. An IOException thrown here reaches btPlay's catch,
        // which drops the player.
        mp!!.prepare()
    }

    fun startTicker() {
        GlobalScope.launch {
            // The loop runs only while audio is playing and ends at pause or completion. playAudio
            // starts a new loop on each play.
            if(mp?.isPlaying != true) {
                return@launch
            }
            delay(500)
            do {
                // Both values come from integer division of milliseconds, so they are whole
                // seconds. The first refresh comes 500 ms after the loop starts.
                displayTimeLeft((mp?.duration ?: 0) / 1000, (mp?.currentPosition ?: 0) / 1000)
                updateSeekbar((mp?.currentPosition ?: 0) / 1000)
                if(mp?.isPlaying != true) {
                    return@launch
                }
                delay(500)
            } while (true)
        }
    }

    fun playAudio() {
        // Start and ticker run on a background dispatcher; the button swap below happens right
        // away, without waiting for start.
        GlobalScope.launch(Dispatchers.IO) {
            mp?.start()
            startTicker()
        }
        btPlay.visibility = View.GONE
        btPause.visibility = View.VISIBLE
    }

    fun pauseAudio() {
        mp?.pause()
        btPlay.visibility = View.VISIBLE
        btPause.visibility = View.GONE
    }

    fun displayTimeLeft(duration: Int, current: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // Remaining seconds split into minutes and seconds; for example, duration 125 and
            // current 40 leave 85, shown as "01:25".
            val timeLeftM = (duration-current) / 60
            val timeLeftS = (duration-current) % 60
            tvAudioTimer.text = String.format("%02d",timeLeftM) + ":" + String.format("%02d",timeLeftS)
        }
    }

    fun updateSeekbar(current: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            // Posted to Main because startTicker calls this from a background thread.
            seekBarAudio.progress = current
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused when the screen is left and does not resume by itself; the user taps
        // play again.
        pauseAudio()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending load comes first, then any existing player is stopped and
        // released, and mp is cleared.
        audioJob?.cancel()
        mp?.stop()
        mp?.release()
        mp = null
    }

    companion object {
        const val EXTRA_SHOW_NEXT_BUTTON = "ex_show_next_button"
        const val EXTRA_LOCATION = "ex_location"
        const val EXTRA_SET_VISITED = "ex_set_visited"

        /**
         * Builds the extras that onCreate reads back. Location travels as a Serializable, matching
         * the getSerializableExtra cast.
         */
        fun intent(context: Context, location: Location, showNextButton: Boolean = false, setVisited: Boolean = false) : Intent {
            val intent = Intent(context, LocationActivity::class.java)
            println("================== ${location.name}")
            intent.putExtra(EXTRA_SET_VISITED, setVisited)
            intent.putExtra(EXTRA_LOCATION, location)
            intent.putExtra(EXTRA_SHOW_NEXT_BUTTON, showNextButton)
            return intent
        }
    }
}

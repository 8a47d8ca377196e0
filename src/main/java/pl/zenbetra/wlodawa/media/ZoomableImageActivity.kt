/*
 * Full-screen viewer for one photo URL, started through the Intent built by intent(). onCreate
 * sets up the toolbar with an up arrow and no title. It then launches a coroutine that fetches the
 * bitmap on the IO dispatcher and posts it, or the logo, to the PhotoView on the main dispatcher,
 * hiding the progress bar. The job is kept so onDestroy can cancel it.
 */
package pl.zenbetra.wlodawa.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import com.squareup.picasso.Picasso

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import pl.zenbetra.wlodawa.BaseActivity
import pl.zenbetra.wlodawa.R

import uk.co.senab.photoview.PhotoView

class ZoomableImageActivity : BaseActivity() {
    lateinit var url: String
    private var loadJob: Job? = null

    companion object {
        /**
         * This key is shared by intent() and onCreate.
         */
        const val EXTRA_PHOTO_URL = "ex_photo_url"

        fun intent(context: Context, url: String): Intent {
            val intent = Intent(context, ZoomableImageActivity::class.java)
            intent.putExtra(EXTRA_PHOTO_URL, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoomable_image)

        // The !! throws if the activity was started without the extra, so it should be started
        // through intent().
        url = intent.getStringExtra(EXTRA_PHOTO_URL)!!

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Load the bitmap off the main thread, then show it on the main thread
        loadJob = GlobalScope.launch(Dispatchers.IO) {
            // Picasso's synchronous get() blocks and may not be called from the main thread. A
            // photo that can't be loaded shows the app logo, as the gallery does.
            val bitmap = try { Picasso.get().load(url).get() } catch (e: IOException) { e.printStackTrace(); null }
            // This coroutine is a child of loadJob. Cancelling loadJob therefore also cancels this
            // view update if it has not run yet.
            launch(Dispatchers.Main) {
                if (bitmap != null) findViewById<PhotoView>(R.id.photoView).setImageBitmap(bitmap)
                else findViewById<PhotoView>(R.id.photoView).setImageResource(R.drawable.ic_logo)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * Any selected menu item, including the up arrow, closes the screen the same way Back does.
     * Returning true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a pending main-thread update from running against the views of the
        // destroyed activity.
        loadJob?.cancel()
    }
}

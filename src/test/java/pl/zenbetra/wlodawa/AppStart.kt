/*
 * Follows the app's start-up chain under Robolectric. Each pass takes the next activity start that
 * the shadow application recorded, builds that activity with the same intent, and repeats. Once
 * the chain stops, the last activity built and any dialog still showing are printed as text.
 */
package pl.zenbetra.wlodawa

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (./run.sh start), not a test: launches the app as the launcher does, at
 * LoaderActivity, opens each activity that it starts until none follows, and prints the activity
 * reached and the texts that it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(LoaderActivity::class.java, launcher).setup().get()
        while (true) {
            var next: Intent? = null
            // Each step gets its own 8 s of wall-clock time; if nothing new starts within it, the
            // loop ends.
            val settled = System.currentTimeMillis() + 8_000
            // Taking the intent also removes it, and the condition turns true at once, so the
            // taken intent stays in next.
            waitUntil { next = shadowOf(app).nextStartedActivity; next != null || System.currentTimeMillis() > settled }
            val started = next ?: break
            val component = started.component
            // An intent with no component names no activity of the app, so it cannot be built
            // here.
            if (component == null) {
                println("Waits on a system screen: ${started.action}")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, started).setup().get()
        }
        println("Activity reached: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden or gone view drops out with its whole subtree; buttons count as TextViews.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

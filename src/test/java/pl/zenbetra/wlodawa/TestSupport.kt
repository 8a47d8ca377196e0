package pl.zenbetra.wlodawa

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, letting Robolectric's clock go on, until done() holds; background work
 * (HTTP to the stubs/ server) goes on meanwhile on real threads.
 */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

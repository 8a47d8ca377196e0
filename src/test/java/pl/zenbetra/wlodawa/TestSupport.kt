package pl.zenbetra.wlodawa

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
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

/** Waits for the app's latest dialog to show, and checks that it says the given string. */
fun awaitDialog(message: Int): AlertDialog {
    waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    return dialog
}

/** Runs the main looper for steps of 100 ms of its clock, while background work goes on. */
fun idle(steps: Int = 5) = repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }

/** Runs block while the servers can't be reached: every HTTP request goes to a closed port. */
fun <T> offline(block: () -> T): T = throughProxy(9, block)

/** Runs block with every plain-HTTP request sent to the local port given. */
private fun <T> throughProxy(port: Int, block: () -> T): T {
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", port.toString())
    try {
        return block()
    } finally {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Runs block while every plain-HTTP request gets code and body from a server of its own. */
fun <T> answering(code: Int, body: String, block: () -> T): T {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        exchange.sendResponseHeaders(code, body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
    try {
        return throughProxy(server.address.port, block)
    } finally {
        server.stop(0)
    }
}

/** Runs block and returns what it let escape to the threads' handler, where coroutines send a crash. */
fun uncaught(block: () -> Unit): List<Throwable> {
    val crashes = mutableListOf<Throwable>()
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(before)
    }
    return crashes
}

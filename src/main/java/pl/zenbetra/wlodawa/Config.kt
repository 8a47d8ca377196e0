/*
 * Holds a single shared URL constant for the app.
 */
package pl.zenbetra.wlodawa

object Config {
    const val URL = "http://guide-host.example/guides"
}

/*
 * Models one route as Gson decodes it from the server's JSON, matched by property name, so names
 * like duration_est mirror the wire keys. The setters are private, so once decoding is done, only
 * reflection changes these scalars.
 */
package pl.zenbetra.wlodawa.route

import java.io.Serializable

import pl.zenbetra.wlodawa.location.Location

class Route : Serializable {
    var name: String? = null
        private set
    var desc: String? = null
        private set
    var thumb: String? = null
        private set
    var intro: String? = null
        private set
    var distance: String? = null
        private set
    var stamp: String? = null
        private set
    var duration: Double? = null
        private set
    var duration_est: Int? = null
        private set
    var waypoints: String? = null
        private set
    var difficulty: String? = null
        private set
    var rating: String? = null
        private set
    var itamp: String? = null
        private set
    var province: String? = null
        private set
    var countPoint: String? = null
        private set
    var thumbPath: String? = null
        private set
    var mediaPath: String? = null
        private set
    var uuid: String? = null
        private set
    var url: String? = null
        private set
    
    /**
     * Keys missing from the JSON leave these arrays empty. The Location elements stay mutable,
     * which updateLocationVisited relies on.
     */
    val category: Array<String> = arrayOf()
    val locations: Array<Location> = arrayOf()
}

/*
 * Holds one place on a route with its contact details, texts, media and a visited flag, and is
 * Serializable so it can be stored or passed as one object. Coordinates live in the single latLng
 * string, which lat and lng split on demand and toAndroidLocation turns into an Android Location.
 * Outside code can read every field, but isVisited is the only one it can change.
 */
package pl.zenbetra.wlodawa.location

import java.io.Serializable
import pl.zenbetra.wlodawa.media.Media

class Location : Serializable {

    val answer: Array<Any?> = emptyArray()
    val media: Array<Media> = emptyArray()
    var address: String? = null
        private set
    var availability: String? = null
        private set
    var availabilityDesc: String? = null
        private set
    var cEmail: String? = null
        private set
    var cFax: String? = null
        private set
    var cMobile: String? = null
        private set
    var cPhone: String? = null
        private set

    val category: Int? = null
    val city: Int? = null
    var desc: String? = null
        private set

    val descDir: String? = null
    var exuuid: String? = null
        private set
    val infrastructure: Int? = null
    val intro: String? = null
    var isVisited: Boolean = false
    var latLng: String? = null
        private set
    var luuid: String? = null
        private set
    var name: String? = null
        private set
    val point: Int? = null
    val promo: Int? = null
    val question: Any? = null
    val questionId: Int? = null
    val radius: Int? = null
    val rating: Int? = null
    var reader: String? = null
        private set
    val type: Int? = null
    var website: String? = null
        private set

    /**
     * Takes the thumb of the first media item, or null when there is no media, in which case
     * LocationAdapter shows the logo instead.
     */
    val thumb: String?
        get() = if (media.isNotEmpty()) media[0].thumb else null

    /**
     * Takes the first comma-separated piece, e.g. "51.55,23.54" gives 51.55, and null when latLng
     * is null or that piece is not a number.
     */
    val lat: Double?
        get() {
            val pieces = latLng?.split(",")
            return pieces?.get(0)?.toDoubleOrNull()
        }

    /**
     * Uses the second comma-separated piece, e.g. "51.55,23.54" gives 23.54, and null when there is
     * none.
     */
    val lng: Double?
        get() {
            val pieces = latLng?.split(",")
            return pieces?.getOrNull(1)?.toDoubleOrNull()
        }

    /**
     * Throws NullPointerException when lat or lng is null, so callers must check both first, as
     * checkNearby does.
     */
    fun toAndroidLocation(): android.location.Location {
        val loc = android.location.Location("")
        loc.latitude = lat!!
        loc.longitude = lng!!
        return loc
    }
}

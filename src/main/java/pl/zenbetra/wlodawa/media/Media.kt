package pl.zenbetra.wlodawa.media

import java.io.Serializable

/**
 * One photo of a location; thumb is its URL.
 */
class Media : Serializable {
    var thumb: String = ""
        private set
}

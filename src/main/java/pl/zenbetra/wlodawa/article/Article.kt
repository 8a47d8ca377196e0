package pl.zenbetra.wlodawa.article

import java.io.Serializable

/**
 * Fields are filled by deserialization; content is HTML.
 */
class Article : Serializable {
    var id: Int? = null
        private set
    var title: String? = null
        private set
    var content: String? = null
        private set
}

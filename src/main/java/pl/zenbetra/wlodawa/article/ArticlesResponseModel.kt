/*
 * Holds a JSON-RPC response: id, version, a result with status and articles, or an error. Private
 * setters keep these read-only to other code.
 */
package pl.zenbetra.wlodawa.article

import org.json.JSONObject

class ArticlesResponseModel {
    class Result {
        var status: Int? = null
            private set
        var data: Data? = null
            private set

        class Data {
            /**
             * Defaults to an empty array, so it is never null.
             */
            val articles: Array<Article> = emptyArray()
        }
    }

    var id: String? = null
        private set
    var jsonrpc: String? = null
        private set
    var result: Result? = null
        private set
    var error: JSONObject? = null
        private set
}

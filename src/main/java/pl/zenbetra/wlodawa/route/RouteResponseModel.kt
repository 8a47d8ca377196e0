/*
 * Gson target for the JSON-RPC reply envelope. The routes sit in result.data, which stays empty
 * when absent.
 */
package pl.zenbetra.wlodawa.route

import org.json.JSONObject

class RouteResponseModel {
    var id: String? = null
        private set
    var jsonrpc: String? = null
        private set
    var error: JSONObject? = null
        private set
    var result: Result? = null
        private set
    
    class Result {
        val data: Array<Route> = arrayOf()
        var status: Int? = null
            private set
    }
}

/*
 * Holds a JSON-RPC reply and reads its nested result.data.version string as a number.
 */
package pl.zenbetra.wlodawa.version

import org.json.JSONObject

class VersionResponseModel {
    val jsonrpc: String? = null
    val result: Result? = null
    val id: Int? = null
    val error: JSONObject? = null

    /**
     * A missing result or data, or text like "1.2b" that won't parse, gives 0.0; "1.5" gives 1.5.
     */
    val version: Double
        get() {
            var versionStr = result?.data?.version

            if (versionStr == null) {
                versionStr = "0.0"
            }

            return versionStr.toDoubleOrNull() ?: 0.0
        }

    class Result {
        val status: Int? = null
        val data: Data? = null

        class Data {
            val version: String = "0.0"
        }
    }
}

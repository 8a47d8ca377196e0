package pl.zenbetra.wlodawa.version

import android.content.Context
import pl.zenbetra.wlodawa.rest.Http
import pl.zenbetra.wlodawa.rest.Parameter
import pl.zenbetra.wlodawa.tools.Prefs

object VersionProvider {
    //
    // Key to use in order to store local version
    //
    const val KEY_VERSION = "key_version"

    //
    // Retrieves remote version from server
    //
    suspend fun getRemoteVersion(context: Context) : Double {
        // JSON-RPC 2.0 call to the checkVersion method.
        val rb = Http.RequestBuilder("http://app-backend.example/guides")
            .method(Http.Method.POST)
            .contentType(Http.ContentType.RAW_JSON)
            .params(
                Parameter("id", 1),
                Parameter("method", "checkVersion"),
                Parameter("jsonrpc", "2.0"),
                Parameter("params", ThreestepParamsModel())
            )


        val res = rb.send()
        val resBody = res.getCastedResponse(VersionResponseModel::class.java)

        // A failed request or missing version gives 0.0.
        return resBody?.version ?: 0.0
    }

    //
    // Retrieves local version (the one which has been saved previously)
    //
    fun getLocalVersion(context: Context) : Double? {
        // Key becomes "double" + "key_version"; null when nothing has been saved.
        return Prefs.get(context, Double::class.java, KEY_VERSION)
    }

    //
    // Params model specified for this request
    //
    class ThreestepParamsModel(lang: String = "pl") {
        val sCompanyCode = "skw"
    }
}

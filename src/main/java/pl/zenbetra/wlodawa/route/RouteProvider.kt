/*
 * Fetches routes through a JSON-RPC style POST, hands the first one to Prefs, and later reads,
 * queries and updates that stored copy. Every reader goes through getRoute, so
 * updateLocationVisited must write the whole route back for its change to be seen.
 */
package pl.zenbetra.wlodawa.route

import android.content.Context

import java.util.Locale

import pl.zenbetra.wlodawa.location.Location
import pl.zenbetra.wlodawa.rest.Http
import pl.zenbetra.wlodawa.rest.Parameter
import pl.zenbetra.wlodawa.tools.Prefs

object RouteProvider {
    
    suspend fun downloadAndSaveRoute(context: Context): Boolean {
        // The language falls back from the stored setting to the device locale, and anything but
        // pl or en becomes en, so a device set to de asks for en.
        var lang = Prefs.get(context, String::class.java, "lang")
        if (lang == null) {
            lang = Locale.getDefault().language
        }
        if (lang != "pl" && lang != "en") {
            lang = "en"
        }
        val result = Http.RequestBuilder("http://api.example/guides")
            .method(Http.Method.POST).contentType(Http.ContentType.RAW_JSON).params(
                Parameter("id", 1),
                Parameter("method", "getRoutesWithLocations"),
                Parameter("jsonrpc", "2.0"),
                Parameter("params", ThreestepParamsModel(lang)),
            ).send()
        val routeResponseModel = result.getCastedResponse(RouteResponseModel::class.java)
        if (routeResponseModel?.result != null) {
            val data: Array<Route> = routeResponseModel.result!!.data
            if (data.isEmpty()) return false
        }
        
        // A missing model or result makes a !! throw here, and the catch turns that into false
        // like any storing failure. Only data[0] is kept.
        return try {
            Prefs.put(context, routeResponseModel!!.result!!.data[0])
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    fun getRoute(context: Context): Route? {
        return Prefs.get(context, Route::class.java)
    }
    
    fun getLocations(context: Context): Array<Location>? {
        val route: Route? = getRoute(context)
        return route?.locations
    }
    
    fun updateLocationVisited(context: Context, luuid: String?) {
        val route = getRoute(context)
        val locations: Array<Location>? = route?.locations
        if (locations == null || locations.isEmpty()) return
        
        // Every location whose luuid matches is marked, and a null luuid matches locations whose
        // luuid is also null. The route is written back even when nothing matched.
        for (i in 0 until route.locations.size) {
            if (route.locations[i].luuid == luuid) {
                route.locations[i].isVisited = true
            }
        }
        Prefs.put(context, route)
    }
    
    class ThreestepParamsModel(
        val lang: String = "pl",
    ) {
        val company: String = "skw"
        val showWaypoint: String = "1"
    }
    
}

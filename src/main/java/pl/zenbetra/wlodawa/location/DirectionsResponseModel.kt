/*
 * Holds a directions response as nested routes with bounds, legs and steps, and derives the first
 * route's encoded overview polyline from it.
 */
package pl.zenbetra.wlodawa.location

class DirectionsResponseModel(
    val routes: Array<Route> = arrayOf()
) {

    /**
     * Null when routes is empty: the index error on routes[0] is caught, its stack trace printed,
     * and null returned instead of thrown.
     */
    val polyLine: String?
        get() = try {
            routes[0].overview_polyline.points
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    class Route(
        val bounds: Bounds,
        val legs: Array<Legs>,
        val overview_polyline: Polyline
    ) {
        class Bounds(val northeast: LatLng, val southwest: LatLng)


        class Polyline(val points: String)

        class Legs(
            val distance: Distance,
            val steps: Array<Step>
        ) {
            class Distance(
                val value: Int
            )

            class Step(val end_location: LatLng)
        }
    }

    class LatLng(
        val lat: Double,
        val lng: Double
    )
}

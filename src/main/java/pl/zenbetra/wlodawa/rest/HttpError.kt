/*
 * Wraps an HTTP status code and its raw body, which Gson parses on demand.
 */
package pl.zenbetra.wlodawa.rest

import com.google.gson.Gson

data class HttpError(val code: Int, val cause: String) {
    fun <T> getCastedCause(clazz: Class<T>): T {
        return Gson().fromJson(cause, clazz)
    }
}

/*
 * Holds one HTTP response, with its status, body and any exception, and reads it either as a typed
 * Gson model or as an HttpError. Success means exactly status 200, so other 2xx codes fall on the
 * error side.
 */
package pl.zenbetra.wlodawa.rest

import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.net.HttpURLConnection
import java.util.ArrayList

class Result(
    val code: Int,
    val response: String,
    val exception: Exception? = null,
) {
    val isSuccess: Boolean
        get() = code == HttpURLConnection.HTTP_OK
    private val previousFailures: ArrayList<Result> = ArrayList()
    val error: HttpError?
        get() = if (!isSuccess) HttpError(code, response) else null
    
    /**
     * This is the default parser for the one-argument getCastedResponse, and each Result builds
     * its own instance.
     */
    val gson: Gson = Gson()
    
    fun <T> getCastedResponse(clazz: Class<T>): T? {
        return getCastedResponse(gson, clazz)
    }
    
    /**
     * Non-success results return null rather than parsing the error body, and so does a body
     * that is not the expected JSON.
     */
    fun <T> getCastedResponse(gson: Gson, clazz: Class<T>): T? {
        return if (isSuccess) {
            try { gson.fromJson(response, clazz) } catch (e: JsonParseException) { null }
        } else null
    }
    
    fun savePreviousFailure(previousFailure: Result?) {
        if (previousFailure != null) {
            previousFailures.add(previousFailure)
        }
    }
    
}

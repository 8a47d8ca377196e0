/*
 * Sends GET, POST and PUT requests over HttpURLConnection on the IO dispatcher and retries failed
 * ones with a Fibonacci backoff. A caller configures a RequestBuilder. Its send() picks one of the
 * three private request functions by method and hands that function, with the settings, to a new
 * Sender. Sender awaits the Deferred from that function and logs each attempt through the shared
 * logWriter. It calls itself again after a delay while the status code is one of the retry
 * reasons. An IOException caught inside a request function becomes a Result with RC_IO_EXCEPTION,
 * so network failures can be retried like HTTP error codes.
 */
package pl.zenbetra.wlodawa.rest

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

object Http {

    /**
     * Status put in a Result when an IOException is caught. Being negative, it cannot collide with
     * an HTTP status, and it is one of the default retry reasons.
     */
    const val RC_IO_EXCEPTION = -1
    /**
     * Shared by every Sender. When set, it gets a "sent" record before each attempt and a
     * "received" record with code and body after it, retries included.
     */
    var logWriter: LogWriter? = null
    private const val TAG = "RequestSender"
    /**
     * Used by retry(true): the I/O failure code plus 408, 500, 502, 503 and 504. Any other failing
     * code is returned without a retry.
     */
    val defaultRetryReasons = arrayOf(
        RC_IO_EXCEPTION, HttpURLConnection.HTTP_CLIENT_TIMEOUT, HttpURLConnection.HTTP_INTERNAL_ERROR,
        HttpURLConnection.HTTP_BAD_GATEWAY, HttpURLConnection.HTTP_UNAVAILABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT
    )

    abstract class LogWriter {
        abstract fun write(vararg data: String?)
    }

    enum class Method(val value: String) {
        POST("POST"), GET("GET"), PUT("PUT")
    }

    interface RetryListener {
        /**
         * Called by Sender before each backoff delay with the retry count, which is 1 for the
         * first retry.
         */
        fun onRetry(attempt: Int)
    }

    /**
     * value is sent as the Content-Type header for POST and PUT, and the constant also selects how
     * params are encoded into the body. GET ignores it.
     */
    enum class ContentType(val value: String) {
        FORM_DATA("application/x-www-form-urlencoded"),
        RAW_JSON("application/json; charset=UTF-8")
    }

    /**
     * Returns a Deferred at once. The work runs in GlobalScope on Dispatchers.IO, so it is not
     * tied to the caller's scope. params go into the query string, never a body.
     */
    private fun sendGetRequestAsync(
        mURL: String, headers: Array<Parameter>, params: Array<Parameter>,
        @Suppress("UNUSED_PARAMETER") contentType: ContentType
    ): Deferred<Result> {
        return GlobalScope.async(Dispatchers.IO) {

            try {
                var url = mURL
                if (params.isNotEmpty()) url += "?" + params[0].name + "=" + params[0].value
                for (p in 1 until params.size) url += "&" + params[p].name + "=" + params[p].value
                with(URL(url).openConnection() as HttpURLConnection) {
                    // A stalled read or connect raises SocketTimeoutException, an IOException, so
                    // it ends as RC_IO_EXCEPTION.
                    readTimeout = 10000 // milliseconds
                    connectTimeout = 15000 // milliseconds
                    requestMethod = "GET"
                    setRequestProperty(
                        "User-Agent",
                        System.getProperty("http.agent") + " pl.zenbetra.wlodawa"
                    )
                    println("================" + url)

                    // Header values pass through toJsonString, so strings go as they are and lists
                    // or objects go as compact JSON. They must be set before connect(), because
                    // request properties cannot change once connected.
                    for (p in headers)
                        setRequestProperty(p.name, p.value.toJsonString())

                    connect()

                    val response = StringBuffer()
                    val reader: BufferedReader

                    // Any status other than 200 is read from errorStream, or from inputStream where
                    // there is none (2xx and 3xx).
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        reader = BufferedReader(InputStreamReader(errorStream ?: inputStream))
                    else
                        reader = BufferedReader(InputStreamReader(inputStream))

                    // readLine drops line terminators, so a body "a\nb" arrives in the Result as
                    // "ab".
                    var inputLine = reader.readLine()
                    while (inputLine != null) {
                        response.append(inputLine)
                        inputLine = reader.readLine()
                    }
                    reader.close()
                    val result = response.toString()
                    return@async Result(
                        responseCode, result
                    )

                }
            } catch (e: IOException) {
                // A MalformedURLException from URL(url) is also an IOException, so a bad GET URL
                // ends here too, with an empty body and the exception kept.
                return@async Result(RC_IO_EXCEPTION, "", e)
            }

        }
    }

    private fun sendPostRequestAsync(
        mURL: String, headers: Array<Parameter>, params: Array<Parameter>,
        contentType: ContentType
    ): Deferred<Result> {
        return GlobalScope.async(Dispatchers.IO) {
            // These lines run before the try. A malformed URL or a failed openConnection is
            // therefore not mapped to RC_IO_EXCEPTION; it propagates out of the Deferred and is
            // thrown by await() in Sender.send.
            val url = URL(mURL)
            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.apply {

                    setRequestProperty("Content-Type", contentType.value)
                    setRequestProperty(
                        "User-Agent",
                        System.getProperty("http.agent") + " pl.zenbetra.wlodawa"
                    )
                    requestMethod = "POST"
                    readTimeout = 10000
                    connectTimeout = 15000
                    doInput = true
                    doOutput = true

                }
                // Custom headers come after the defaults, so a header named Content-Type or
                // User-Agent replaces the value set above.
                for (p in headers)
                    connection.setRequestProperty(p.name, p.value.toJsonString())
                // Redirects are not followed for POST, so a 3xx comes back as the result (its body
                // read from inputStream), while GET keeps the connection default.
                connection.instanceFollowRedirects = false

                // With empty params no body is written. Obtaining outputStream opens the
                // connection, so every header and setting must come before it; the later connect()
                // then has no effect.
                if (params.isNotEmpty()) {
                    val output = OutputStreamWriter(connection.outputStream, "UTF-8")
                    output.write(
                        when (contentType) {
                            ContentType.FORM_DATA -> params.formData()
                            ContentType.RAW_JSON -> params.json()
                        }
                    )
                    output.close()
                }

                connection.connect()

                val response = StringBuffer()
                val reader: BufferedReader
                // responseCode blocks until the server replies. It is read here and again for the
                // Result.
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    reader = BufferedReader(InputStreamReader(connection.errorStream ?: connection.inputStream))
                else
                    reader = BufferedReader(InputStreamReader(connection.inputStream))

                var inputLine = reader.readLine()
                while (inputLine != null) {
                    response.append(inputLine)
                    inputLine = reader.readLine()
                }
                reader.close()
                val result = response.toString()
                return@async Result(
                    connection.responseCode, result
                )
            } catch (e: IOException) {
                return@async Result(
                    RC_IO_EXCEPTION, "", e
                )
            }


        }
    }

    /**
     * Follows the same steps as the POST function, with requestMethod PUT. The body comes from
     * params by content type, redirects are off, and the URL and connection are opened before the
     * try.
     */
    private fun sendPutRequestAsync(
        mURL: String, headers: Array<Parameter>, params: Array<Parameter>,
        contentType: ContentType
    ): Deferred<Result> {
        return GlobalScope.async(Dispatchers.IO) {
            val url = URL(mURL)
            val connection = url.openConnection() as HttpURLConnection

            try {
                connection.apply {

                    setRequestProperty("Content-Type", contentType.value)
                    setRequestProperty(
                        "User-Agent",
                        System.getProperty("http.agent") + " pl.zenbetra.wlodawa"
                    )
                    requestMethod = "PUT"
                    readTimeout = 10000
                    connectTimeout = 15000
                    doInput = true
                    doOutput = true

                }
                for (p in headers)
                    connection.setRequestProperty(p.name, p.value.toJsonString())
                connection.instanceFollowRedirects = false


                if (params.isNotEmpty()) {
                    val output = OutputStreamWriter(connection.outputStream, "UTF-8")
                    output.write(
                        when (contentType) {
                            ContentType.FORM_DATA -> params.formData()
                            ContentType.RAW_JSON -> params.json()
                        }
                    )
                    output.close()
                }

                connection.connect()

                val response = StringBuffer()
                val reader: BufferedReader
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    reader = BufferedReader(InputStreamReader(connection.errorStream ?: connection.inputStream))
                else
                    reader = BufferedReader(InputStreamReader(connection.inputStream))

                var inputLine = reader.readLine()
                while (inputLine != null) {
                    response.append(inputLine)
                    inputLine = reader.readLine()
                }
                reader.close()
                val result = response.toString()
                return@async Result(
                    connection.responseCode, result
                )
            } catch (e: IOException) {
                return@async Result(
                    RC_IO_EXCEPTION, "", e
                )
            }


        }
    }

    /**
     * Collects settings through chained calls, each returning this; a later call replaces an
     * earlier one. The defaults are GET, no headers or params, no retries and RAW_JSON.
     */
    class RequestBuilder(val url: String) {

        private var method: Method = Method.GET
        private var headers = arrayOf<Parameter>()
        private var params = arrayOf<Parameter>()
        private var retryReasons = arrayOf<Int>()
        private var retryListener: RetryListener? = null
        private var contentType = ContentType.RAW_JSON

        fun method(method: Method): RequestBuilder {
            this.method = method
            return this
        }

        /**
         * true selects defaultRetryReasons and false clears the list. Either replaces codes given
         * earlier to retry(Array).
         */
        fun retry(retry: Boolean): RequestBuilder {
            retryReasons = if (retry) defaultRetryReasons else arrayOf()
            return this
        }

        fun addRetryListener(retryListener: RetryListener): RequestBuilder {
            this.retryListener = retryListener
            return this
        }

        /**
         * Retries only on the given codes. Include RC_IO_EXCEPTION to also retry connection
         * failures.
         */
        fun retry(reasonsStatusCodes: Array<Int>): RequestBuilder {
            retryReasons = reasonsStatusCodes
            return this
        }

        fun contentType(contentType: ContentType): RequestBuilder {
            this.contentType = contentType
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun headers(vararg headers: Parameter): RequestBuilder {
            this.headers = headers as Array<Parameter>
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun params(vararg params: Parameter): RequestBuilder {
            this.params = params as Array<Parameter>
            return this
        }

        /**
         * Suspends until the last attempt finishes. Each call builds a new Sender, so the retry
         * count starts at zero and every send() gets its own retry budget.
         */
        suspend fun send(): Result {
            val m: (String, Array<Parameter>, Array<Parameter>, ContentType) -> Deferred<Result>
            when (method) {
                Method.POST -> m = ::sendPostRequestAsync
                Method.GET -> m = ::sendGetRequestAsync
                Method.PUT -> m = ::sendPutRequestAsync
            }

            val sender =
                Sender(url, headers, params, retryReasons, retryListener, contentType, m)
            return sender.send()
        }
    }

    /**
     * Holds one request's settings and the chosen request function. It resends by recursion,
     * passing each failed Result to the next attempt.
     */
    private class Sender
    internal constructor(
        val url: String,
        val headers: Array<Parameter> = arrayOf(),
        val params: Array<Parameter> = arrayOf(),
        val retryReasons: Array<Int>,
        val retryListener: RetryListener?,
        val contentType: ContentType,
        val function: (String, Array<Parameter>, Array<Parameter>, ContentType) -> Deferred<Result>
    ) {
        // Counts the retries made so far for this request and is compared with N * M to cap them.
        var retryCounter = 0

        suspend fun send(previousFailure: Result? = null): Result {
            logWriter?.write("sent", url, headers.json(), params.json())
            println("===========HTTP $url")
            println("===========HTTP ${params.json()}")
            val result = function(url, headers, params, contentType).await()
            println("===========HTTP $url ${result.code} ${result.response}")
            logWriter?.write("received", url, result.code.toString(), result.response)

            // Hands the previous attempt's Result to this one; it is null on the first attempt.
            result.savePreviousFailure(previousFailure)

            // Returns on success as Result reports it, or on any code not in retryReasons. With
            // the default empty list, exactly one attempt is made.
            if (result.isSuccess || !retryReasons.contains(result.code)) return result

            // Allows at most N * M = 27 retries, so 28 attempts in all. Retries 1 to 8 wait
            // fibonacci(2..9) = 1, 2, 3, 5, 8, 13, 21 and 34 s. Retry 9 gives 9 % 9 + 1 = 1, a 1 s
            // wait, and retries 10 to 18 and 19 to 27 repeat that series.
            if (retryCounter < N * M) {
                retryCounter++
                retryListener?.onRetry(retryCounter)
                // Fibonacci backoff in seconds, restarting every M attempts
                delay(fibonacci(retryCounter % M + 1) * 1000L)
                // Each retry adds one level of recursion, so there are at most 28 nested calls.
                // The Result returned to the caller is the last attempt's.
                return send(result)
            }

            return result
        }


        companion object {
            const val M = 9
            const val N = 3

            /**
             * Recursive Fibonacci with fibonacci(1) = fibonacci(2) = 1. n must be at least 1;
             * Sender passes only values from 1 to 9.
             */
            fun fibonacci(n: Int): Int {
                return if (n == 1 || n == 2) {
                    1
                } else fibonacci(n - 1) + fibonacci(n - 2)
            }
        }
    }

    /**
     * Turns a header value into text. Boolean, Number and String use toString, so a String gets no
     * JSON quotes. Anything else goes through Gson and JsonParser and comes out as compact JSON; a
     * list of 1 and 2 becomes [1,2].
     */
    private fun Any?.toJsonString(): String {
        val gson = Gson()
        return when (this) {
            is Boolean, is Number, is String -> toString()
            else -> {
                val json = gson.toJson(this)
                JsonParser.parseString(json).toString()
            }
        }
    }

}

/*
 * Wraps one HTTP request to a fixed URL on OkHttp: callers add headers and, for PUT or POST, set a
 * payload, then call one execute method, which blocks until the exchange ends. Every execute path
 * goes through createRequest, which copies the headers gathered so far and forces a network fetch,
 * and then through executeRequest. executeRequest stores the status code, reason phrase, body text
 * and a filename taken from Content-Disposition in public read-only fields. A shared base client
 * is reused unless non-default timeouts are passed. I/O failures are logged rather than thrown, so
 * callers must read responseCode, which stays 0 when no response arrived.
 */
package no.quarivik.ebok.arkvennaccess

import android.net.TrafficStats
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class RestClient(
    val url: String,
    connectionTimeout: Long = STANDARD_CONNECTION_TIMEOUT,
    readTimeout: Long = STANDARD_READ_TIMEOUT
) {
    /**
     * Body text of the last response; "" until a body has been read.
     */
    var response: String
        private set
    private val client: OkHttpClient
    private val headersBuilder: Headers.Builder
    /**
     * HTTP status of the last response, or 0 if none was received.
     */
    var responseCode = 0
        private set
    /**
     * Reason phrase from the server, or a local message set by executePostWithFile when it refuses
     * to send.
     */
    var errorMessage: String = ""
        private set
    private var payload: String? = null
    /**
     * Filename from the Content-Disposition header, or "" when no header has supplied one; unlike
     * the other results, callers can also write it.
     */
    var suggestedFilename: String
    /**
     * Headers are built at this point, so addHeader calls made after an execute method only affect
     * later requests. FORCE_NETWORK skips any cached answer.
     */
    private fun createRequest(url: String): Request.Builder {
        return Request.Builder()
            .url(url)
            .headers(headersBuilder.build())
            .cacheControl(CacheControl.FORCE_NETWORK)
    }

    /**
     * Appends rather than replaces, so adding a name twice sends two header lines.
     */
    fun addHeader(name: String, value: String): Headers.Builder {
        return headersBuilder.add(name, value)
    }

    fun setPayload(payload: String?) {
        this.payload = payload
    }

    private fun executeRequest(client: OkHttpClient, request: Request) {
        try {

            // use closes the response and releases the connection, even when reading the body
            // throws.
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use {
                val contentDisposition = it.headers["Content-Disposition"]

                // Example: attachment; filename="a.epub" splits on '=' into two parts, part 1
                // becomes "a.epub" and then a.epub. Only the text after the first '=', up to the
                // next ';' or '=', is used.
                val split = (contentDisposition ?: "").split('=').toTypedArray()
                // With no header or no '=', the previous suggestedFilename is kept.
                if (split.size > 1) {
                    suggestedFilename = split[1].substringBefore(';').trim()
                    // Quotes are stripped only when present at both ends; a value such as "a.epub
                    // keeps its lone quote.
                    if (suggestedFilename.startsWith("\"") && suggestedFilename.endsWith("\"")) {
                        suggestedFilename = suggestedFilename.substring(
                            1,
                            suggestedFilename.length - 1
                        )
                    }
                }
                responseCode = it.code
                errorMessage = it.message
                // string() reads the whole body into memory; response is left unchanged if there
                // is no body.
                it.body?.let { b ->
                    response = b.string()
                }
            }
        } catch (e: MalformedURLException) {
            // Callers see no exception; responseCode and response keep whatever they held before
            // the call.
            HLog.v(TAG, "executing get $url caught exception: ${e.message}")

        } catch (e: IOException) {
            HLog.v(TAG, "executing get $url caught exception: ${e.message}")

        }
    }

    /**
     * Runs synchronously on the calling thread.
     */
    fun executeGet() {
        val request = createRequest(url).build()
        executeRequest(client, request)
    }

    fun executeDelete() {
        val request = createRequest(url).delete().build()
        executeRequest(client, request)
    }

    /**
     * Needs setPayload first; the payload is sent as UTF-8 bytes with no content type set on the
     * body.
     */
    fun executePut() {
        if (payload == null) {
            throw IllegalArgumentException("Cannot PUT a null object payload")
        }
        val json = payload
        val body = json!!.toByteArray(StandardCharsets.UTF_8).toRequestBody()
        val request = createRequest(url).put(body).build()
        executeRequest(client, request)
    }

    fun executePost() {
        if (payload == null) {
            throw IllegalArgumentException("Cannot POST a null object payload")
        }
        val json = payload
        val body = json!!.toByteArray(StandardCharsets.UTF_8).toRequestBody()
        val request = createRequest(url).post(body).build()
        executeRequest(client, request)
    }

    /**
     * A null or non-regular file sets errorMessage and returns without any request, so
     * responseCode stays as it was.
     */
    fun executePostWithFile(file: File?, fileExtension: String) {
        if (file == null || !file.isFile) {
            errorMessage = "File error"
            return
        }
        // Only the exact string "pdf" selects PDF; "PDF" or "epub" both get the EPUB type.
        val mediaType = (if (fileExtension == "pdf") "application/pdf" else "application/epub+zip").toMediaTypeOrNull()
        val fileSize = file.length()
        // Upload size limit in bytes
        if (fileSize > 20980000L) {
            HLog.v(
                TAG,
                "Not sending file " + file.nameWithoutExtension + " (size " + fileSize + ")."
            )
            FirebaseCrashlytics.getInstance().log(
                "Not sending file " + file.nameWithoutExtension + " (size " + fileSize + ")."
            )
            errorMessage = "File too big"
            return
        }
        val fileBody: RequestBody = file.asRequestBody(mediaType)
        val body: RequestBody = MultipartBody.Builder()
            .addFormDataPart("name", "book")
            .addFormDataPart("book", file.name, fileBody)
            .build()
        // The file name is sent both as a "book" header and as the multipart part's filename.
        val request =
            createRequest(url).addHeader("book", file.name).post(body).build()
        executeRequest(client, request)
    }

    companion object {
        private const val TAG = "ARK.[RestClient]"
        private const val THREAD_ID = 1972

        const val STANDARD_CONNECTION_TIMEOUT = 10000L

        const val STANDARD_READ_TIMEOUT = 60000L
        /**
         * Shared by every instance built with the default timeouts, so those instances share its
         * connection pool.
         */
        private val clientBase: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(STANDARD_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(STANDARD_READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
    }

    init {
        response = ""
        // Tags network traffic of the thread that constructs the client, for data-usage
        // statistics.
        TrafficStats.setThreadStatsTag(THREAD_ID)
        suggestedFilename = ""
        headersBuilder = Headers.Builder().add("User-Agent", ArkLeserApplication.USER_AGENT)
        // Custom timeouts derive a client from clientBase via newBuilder, which keeps its
        // connection pool and dispatcher.
        client = if (connectionTimeout == STANDARD_CONNECTION_TIMEOUT && readTimeout == STANDARD_READ_TIMEOUT) {
            clientBase
        } else {
            clientBase.newBuilder()
                .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build()
        }

    }
}

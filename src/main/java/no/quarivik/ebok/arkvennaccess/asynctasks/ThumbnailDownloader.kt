/*
 * Downloads a remote image into the app's thumbnails folder and records where it was saved in the
 * thumbnail_url column of a content-provider row. retrieve checks the URL, writable storage and
 * the network, then queues an asynchronous OkHttp call through the Firebase performance wrapper
 * and returns at once. The callback runs later on an OkHttp worker thread. It either saves the
 * body under a random UUID name or skips bodies declared at about 1 MB or more, and then updates
 * the row.
 */
package no.quarivik.ebok.arkvennaccess.asynctasks

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Log
import com.adobe.reader.utils.Utils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.UUID
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.StorageUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ThumbnailDownloader {

    /**
     * URISyntaxException from the URI constructor is not caught here and reaches the caller.
     */
    @Throws(URISyntaxException::class)
    fun retrieve(context: Context, row: Uri, urlString: String, storage: StorageUtil) {

        // A blank URL returns without touching the row.
        if (urlString.isBlank())
            return

        val url: URL
        try {
            val uri = URI(urlString)
            url = uri.toURL()
        } catch (e: MalformedURLException) {
            // A URL whose scheme has no handler lands here, and the row stays as it was.
            Log.w(TAG, "MalformedURLException in the ThumbnailDownloader!", e)
            return
        }

        // If storage is not writable or there is no network, nothing is requested and the row
        // keeps its current value.
        if (storage.isWritable && Utils.isNetworkAvailable(context)) {

            val fileName = url.path
            // For the path "/covers/abc.jpg" the extension is "jpg". For "/covers/abc" it is "",
            // so the saved name ends in a bare dot.
            var extension = fileName.substringAfterLast(".", "")
            // The path is fixed before the call is queued, and the callback captures it. The
            // remote file name is not reused, only its extension.
            val fullPathForFile =
                "${storage.getThumbnailsFolder()}/${UUID.randomUUID()}.$extension"

            // Exactly one branch of the callback fills this, and the same values are then written
            // to the row.
            val values = ContentValues()


            try {

                val request: Request = Request.Builder()
                    .url(url)
                    .header("User-Agent", ArkLeserApplication.USER_AGENT)
                    .build()

                val client = OkHttpClient()
                FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use { response ->
                            if (!response.isSuccessful) throw IOException("Unexpected code $response")
                            // Without the header the length is -1, so the download goes ahead. A
                            // declared length of 2000000 passes the limit and is skipped.
                            var contentLength = (response.headers["content-length"])?.toInt() ?: -1
                            // Thumbnails of about 1 MB or more are skipped
                            if (contentLength >= 1049_000) {
                                HLog.w(TAG, "Ignoring too big thumbnail: $urlString")
                                // The empty string stores "no local thumbnail" in the row instead
                                // of a path.
                                values.put("thumbnail_url", "")
                            } else {
                                val downloadedFile = File(fullPathForFile)


                                response.body!!.byteStream().use { input ->
                                    downloadedFile.outputStream().use { output ->
                                        input.copyTo(output)
                                    }
                                }

                                // If the file is missing after copying, the row gets an empty
                                // string rather than a path to nothing.
                                values.put(
                                    "thumbnail_url",
                                    if (!File(fullPathForFile).exists()) "" else fullPathForFile
                                )
                            }

                            try {
                                // With a null selection, the update applies to whatever the row
                                // URI itself addresses.
                                context.contentResolver.update(
                                    row,
                                    values,
                                    null,
                                    null
                                )
                            } catch (npe: NullPointerException) {
                                Log.e(TAG, "NPE when trying to update the DB!", npe)
                            }
                        }
                    }
                })
            } catch (e: IOException) {
                // This only covers IOExceptions raised while the request is built and queued, not
                // those raised later inside the callback.
                Log.w(
                    TAG,
                    "IOException when downloading a thumbnail ($urlString): ${e.localizedMessage}: ${e.cause}",
                    e
                )
            }
        }
    }

    companion object {
        const val TAG = "ARK.[ThmbnlDownloader]"
    }
}

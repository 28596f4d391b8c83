package no.quarivik.ebok.arkvennaccess

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog

/**
 * Whether an auth token sent to [from] may follow its redirect to [to]: only on the same host and
 * not over a weaker protocol. A malformed target gets no token.
 */
internal fun keepsAuthOnRedirect(from: URL, to: String): Boolean {
    return try {
        val target = URL(to)
        target.host.equals(from.host, ignoreCase = true) &&
            (target.protocol == from.protocol || target.protocol == "https")
    } catch (e: MalformedURLException) {
        false
    }
}

/**
 * Class UrlDownloader will download from a provided url to a given file.
 */
class UrlDownloader {
    /**
     * Counts redirects across every call on this instance and is never reset, so one instance
     * allows five redirects in total, not five per download.
     */
    private var currentRedirects: Int = 0

    // Downloads the content at sourceUrl and saves it in the given local file.
    // Follows 301, 302 and 303 redirects up to 5 times per instance.
    //
    // Params: destPath: String with path to local file on device.
    //         sourceUrl: String representation of the URL to fetch file from.
    //         authToken: Optional authToken, that if provided will be assigned
    //                    to the "Authorization" http header as-is.
    //
    // Return: true if the local file exists after the download
    fun downloadFileFromUrl(destPath: String, sourceUrl: String, authToken: String? = null): Boolean {
        // Download to: destPath, from sourceUrl
        var downloaded = true
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            // The cast only holds for http and https URLs.
            connection = FirebasePerfUrlConnection.instrument(URL(sourceUrl).openConnection()) as HttpURLConnection

            connection.setRequestProperty("User-Agent", ArkLeserApplication.USER_AGENT)

            if (authToken != null) {
                // The token is sent without a "Bearer" prefix.
                connection.setRequestProperty("Authorization", authToken)
            }
            connection.connect()
            inputStream = connection.inputStream
            downloadFileFromStream(destPath, inputStream)
            // True whenever the output file could be created, even if the body is empty.
            downloaded = File(destPath).exists()

            // The body is saved before the code is read, so a redirect response's body is written
            // first and then overwritten by the followed request.
            val responseCode = connection.responseCode

            // This is for detecting HTTP redirects and support 5 levels of subsequent redirects

            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                ++currentRedirects
                // With the limit of five, the sixth redirect seen by this instance is refused.
                if (currentRedirects > 5) {
                    Log.w(TAG, "Can't download to " + destPath + " (too many redirects on server side).")
                    downloaded = false
                } else {
                    // Follow first redirect (301, 302, or 303) one more time.
                    val newUrl: String? = connection.getHeaderField("Location")
                    // The authToken is sent to the new location only on the same host and not
                    // over a weaker protocol. A missing Location header returns false, and a
                    // relative one makes URL() throw MalformedURLException, so this returns false.
                    if (newUrl == null) {
                        downloaded = false
                    } else {
                        val keepToken = keepsAuthOnRedirect(URL(sourceUrl), newUrl)
                        downloaded = downloadFileFromUrl(destPath, newUrl, if (keepToken) authToken else null)
                    }
                }
            }
        } catch (ignoreUri: MalformedURLException) {
            // Typically for this URL "": "java.net.MalformedURLException: no protocol"
            Log.e(TAG, "Malformed URL detected: $sourceUrl", ignoreUri)
            downloaded = false
        } catch (e: FileNotFoundException) {
            // HttpURLConnection throws this for 404 and 410 responses when the body stream is
            // opened.
            HLog.e(e.message)
            downloaded = false
        } catch (e: IOException) {
            Log.e(TAG, "I/O fault when trying to read URL: $sourceUrl", e)
            downloaded = false
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "We're out of memory! Couldn't load URL: $sourceUrl", e)
            downloaded = false
        } finally {
            connection?.disconnect()
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignored: IOException) {
                    Log.w(TAG, "I/O fault when trying to close inputStream from URL: $sourceUrl", ignored)
                }

            }
        }

        return downloaded
    }

    companion object {

        // Helper function to read remote file from stream and save it in local file
        //
        // Params: filename: String output filepath on local device
        //         inStream: The InputStream
        //
        // Return: Success
        private fun downloadFileFromStream(filename: String, inStream: InputStream?): Boolean {
            val f = File(filename)
            // A null stream leaves an empty file, and an existing file is truncated.
            FileOutputStream(f).use { outputS -> inStream?.copyTo(outputS, 256) }
            return true
        }

        private const val TAG = "ARK.[UrlDownloader]"
    }
}

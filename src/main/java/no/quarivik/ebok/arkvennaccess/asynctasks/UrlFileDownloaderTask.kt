/*
 * Downloads a URL to a file on an AsyncTask worker thread and reports progress and the outcome to
 * a DownloadFileNotifiable on the UI thread. doInBackground first unpacks the four execute()
 * arguments into fields. For some URLs it then builds an Authorization header while holding a lock
 * on the application's serverAccess. It then calls downloadFileFromUrl, which checks free space,
 * streams the body through downloadFileFromStream and recurses on 3xx responses. When the unzip
 * flag was set beforehand, the finished file is then treated as a zip whose entries are joined
 * into an .mp3 beside it.
 */
package no.quarivik.ebok.arkvennaccess.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.storage.StorageManager
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipInputStream
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.DownloadFileNotifiable
import no.quarivik.ebok.R
import no.quarivik.ebok.arkvennaccess.keepsAuthOnRedirect
import no.quarivik.ebok.util.HLog

/** Download-a-file-in-the-background task. */
class UrlFileDownloaderTask :
    AsyncTask<Any?, Int?, Boolean>() {

    /** When set, the downloaded zip file is unzipped and its entries concatenated into an .mp3 file. */
    fun setUnzipAndConcatenate(unzipAndConcatenate: Boolean) {
        // Only doInBackground reads this flag, so it must be set before execute() starts the task.
        this.unzipAndConcatenate = unzipAndConcatenate
    }

    /**
     * Counts redirects across the recursive downloadFileFromUrl calls; with maxRedirects at 5, the
     * sixth 3xx response ends the download with false.
     */
    private var currentRedirects = 0
    /**
     * Set from the response's Content-Length, which HttpURLConnection reports as -1 when unknown;
     * then the free-space comparison passes for any non-negative free-space figure.
     */
    private var contentLength = -1
    /**
     * Running total of bytes written, so each published value is cumulative rather than the size
     * of one chunk.
     */
    private var currentProgress = 0
    private var unzipAndConcatenate = false

    private var sourceUrl : String = ""
    private var destinationFilePath : String = ""
    private var notifier : DownloadFileNotifiable? = null
    private var application : ArkLeserApplication? = null

    companion object {
        private const val TAG = "ARK.[UrlFileDownlTask]"
        private const val maxRedirects = 5
    }

    /** Runs on a worker thread. */
    override fun doInBackground(vararg params: Any?): Boolean {
        if (!extractParams(*params)) return false  // aborts if args not ok.

        var authHeader: String? = null
        // An Authorization header is only built for URLs containing this host string; other URLs
        // are fetched without one.
        if (sourceUrl.contains("library-service.example")) {
            // Holding the serverAccess lock keeps header creation from overlapping with other
            // threads that synchronize on the same object.
            synchronized(application!!.serverAccess) {
                authHeader = application!!.serverAccess.createAuthHeader(application!!)
            }
        }
        // When the download fails the unzip step is skipped and onPostExecute reports false.
        if (!downloadFileFromUrl(destinationFilePath, sourceUrl, authHeader))
            return false

        return if (unzipAndConcatenate) {
            unzipAndConcatenate(destinationFilePath)
        } else {
            true
        }
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        // Only the first value of each publishProgress call is forwarded; a null value is ignored.
        progress[0]?.let { notifier!!.progressReported(it) }
    }

    /** Client code should call us like this:
     *
     *   `UrlFileDownloaderTask().execute(sourceUrl, destinationFilePath, notifier, application)`
     */
    private fun extractParams(vararg params: Any?): Boolean {
        // Exactly four arguments are expected, in the order shown above; any other count makes
        // doInBackground return false before any network access.
        if (params.size != 4) return false

        try {
            sourceUrl = params[0] as String
            destinationFilePath = params[1] as String
            notifier = params[2] as DownloadFileNotifiable
            application = params[3] as ArkLeserApplication
        } catch (e: ClassCastException) {
            e.printStackTrace()
            return false
        }

        // Blank strings are rejected, so a download never starts without a source or a target
        // path.
        if (sourceUrl.isBlank()) return false
        if (destinationFilePath.isBlank()) return false
        if (notifier == null) return false
        if (application == null) return false

        return true
    }

    // Runs on the UI thread when done.
    override fun onPostExecute(gotFile: Boolean) {
        // notifier is still null when argument extraction stopped before assigning it, and then
        // nothing is reported.
        notifier?.downloadCompleted(gotFile, sourceUrl, destinationFilePath)
    }

    /**
     * A failure to close is only logged, so it cannot turn a finished download into a failure.
     */
    private fun closeInputStream(inputStream: InputStream?, sourceUrl: String) {
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Log.w(
                    TAG,
                    "I/O fault when trying to close input stream from URL: $sourceUrl",
                    e
                )
            }
        }
    }

    /** Downloads sourceUrl straight to destPath, following redirects. */
    private fun downloadFileFromUrl(destPath: String, sourceUrl: String, authToken: String?): Boolean {
        // Network I/O on the main looper's thread is refused with an exception instead of blocking
        // the UI.
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            throw IllegalStateException("*** downloadFileFromUrl running on main thread!")
        }

        HLog.v(TAG, "About to download " + sourceUrl)
        var inputStream: InputStream? = null

        val file = File(destPath)

        try {
            val url = URL(sourceUrl)
            val con = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            // Connect and read timeouts are both 120 seconds; a read stall past that ends up in
            // the SocketTimeoutException handler below.
            con.connectTimeout = 120 * 1000
            con.readTimeout = 120 * 1000
            con.setRequestProperty(
                "User-Agent",
                ArkLeserApplication.USER_AGENT
            )
            if (authToken != null) {
                con.setRequestProperty(
                    "Authorization",
                    authToken
                )
            }
            con.connect()

            // For status codes of 400 and above getInputStream throws (404 as
            // FileNotFoundException), which leads to the catch blocks; 3xx bodies are read like
            // any other response.
            inputStream = con.inputStream

            // let's make sure we have room for this:
            contentLength = con.contentLength
            // The notifier learns the expected total before any bytes are streamed, so it can
            // scale the progress counts.
            notifier!!.setTotalSize(contentLength)

            val parentFile = file.parentFile
            // From API 26 the allocatable bytes of the volume holding the destination directory
            // are checked, otherwise the usable space of external storage; for example 500000 free
            // bytes against a 600000-byte body aborts.
            val haveRoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && parentFile != null) {
                val storageManager =
                    application!!.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                val uuid =
                    storageManager.getUuidForPath(parentFile)
                storageManager.getAllocatableBytes(uuid) > contentLength
            } else {
                Environment.getExternalStorageDirectory().usableSpace > contentLength
            }

            if (!haveRoom) {
                HLog.v(TAG, "We don't have room for this. Abort download.")
                // errorString carries the specific reason for the notifier, while onPostExecute
                // still reports only false.
                notifier!!.errorString = R.string.not_enough_free_space
                return false
            }

            // now we're ready:
            val streamed = downloadFileFromStream(destPath, inputStream)

            // Success is decided by whether the stream was fully written and the file exists.
            val fileDownloaded = streamed && file.exists()

            // The status is checked only after the body has been streamed into destPath, so on a
            // redirect the delete below removes that body.
            when (con.responseCode) {
                HttpURLConnection.HTTP_MOVED_PERM,
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_SEE_OTHER -> {
                    // This branch only sees 3xx codes that the connection did not already follow
                    // by itself.
                    currentRedirects += 1
                    if (currentRedirects > maxRedirects) {
                        Log.w(
                            TAG,
                            "Can't download to $destPath (too many redirects on server side)."
                        )
                        return false
                    }
                    if (!file.delete()) {
                        Log.w(
                            TAG,
                            "When following a redirect, this file wasn't deleted: $file"
                        )
                    }
                    // A redirect without a Location header counts as failure; the file has already
                    // been deleted above.
                    val newUrl = con.getHeaderField("Location") ?: return false

                    // The recursive call reuses destPath and its result is returned directly. The
                    // Authorization header is carried over only when keepsAuthOnRedirect accepts
                    // the old and new URLs, and otherwise dropped.
                    return downloadFileFromUrl(destPath, newUrl, if (keepsAuthOnRedirect(url, newUrl)) authToken else null)
                }
                else -> {}
            }  // end switch
            // Any non-redirect status with a fully written file counts as success; otherwise
            // control falls through to the cleanup below.
            if (fileDownloaded) return true
        } catch (e: MalformedURLException) {
            Log.e(
                TAG,
                "Malformed URL detected: $sourceUrl",
                e
            )
        } catch (e: SocketTimeoutException) {
            Log.e(
                TAG,
                "SocketTimeoutException when trying to read URL: $sourceUrl",
                e
            )
        } catch (e: FileNotFoundException) {
            Log.e(
                TAG,
                "File not found: $sourceUrl",
                e
            )
        } catch (e: IOException) {
            Log.e(
                TAG,
                "I/O fault when trying to read URL: $sourceUrl",
                e
            )
        } catch (e: OutOfMemoryError) {
            Log.e(
                TAG,
                "We're out of memory! Couldn't load URL: $sourceUrl",
                e
            )
        } finally {
            // Runs on every exit path, including the early returns and the recursive redirect, so
            // each connection's stream is closed.
            closeInputStream(inputStream, sourceUrl)
        }

        // haven't got the file, so might as well free its space.
        if (file.exists()) {
            HLog.d(
                TAG,
                "Couldn't be certain that download was OK, so deleting file: $file"
            )
            // A failed delete is only logged; the result is false either way.
            if (!file.delete()) {
                Log.w(
                    TAG,
                    "This file wasn't deleted: $file"
                )
            }
        }

        return false
    }

    private fun downloadFileFromStream(filename: String?, inputStream: InputStream?): Boolean {
        var result = true // hopeful

        if (filename == null || inputStream == null) {
            return false
        }

        // The caller closes inputStream; only the output stream is closed here, by use.
        val bis = BufferedInputStream(inputStream)
        try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.newOutputStream(Paths.get(filename))
            } else {
                FileOutputStream(filename)
            }).use { outputStream ->
                val buffersSize = 1024 * 1024
                val contents = ByteArray(buffersSize)
                var bytesRead = 0
                // bytesRead starts at 0, so the first pass publishes the current total and writes
                // nothing before the first read. For example, chunks of 1048576 then 200 bytes
                // publish totals 0, 1048576 and 1048776, and the loop ends when read returns -1.
                while (bytesRead != -1) {
                    currentProgress += bytesRead
                    publishProgress(currentProgress)
                    // Cancellation is checked once per chunk; returning false leaves a partial
                    // file, which downloadFileFromUrl then deletes.
                    if (isCancelled) return false

                    outputStream.write(contents, 0, bytesRead)
                    bytesRead = bis.read(contents, 0, buffersSize)
                }
            }
        } catch (e: Exception) {
            // Any exception, including write failures, is logged and turned into false instead of
            // propagating.
            Log.e(TAG, "A terrible error just happened!", e)
            result = false
        }
        return result
    }

    /*
     * Give me a zip file, and I'll unzip it and write all its entries, concatenated,
     * to an .mp3 file beside it. The zip file is deleted afterwards.
     */
    private fun unzipAndConcatenate(zipFilename: String): Boolean {
        val stripLen = ".abk".length
        // The last four characters are replaced whatever the actual extension is, so
        // /data/book.abk becomes /data/book.mp3.
        val resultFilename = zipFilename.substring(0, zipFilename.length - stripLen) + ".mp3"
        val zipFile = File(zipFilename)

        try {
            val zipInputStream: ZipInputStream = ZipInputStream(
                BufferedInputStream(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Files.newInputStream(Paths.get(zipFilename))
                    } else {
                        FileInputStream(zipFilename)
                    }
                )
            )
            zipInputStream.use { zipinputstream ->
                val fileout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.newOutputStream(Paths.get(resultFilename))
                } else {
                    FileOutputStream(resultFilename)
                }
                fileout.use { outputStream ->
                    while (true) {
                        // Entries are appended in archive order with no separator; entry names and
                        // directory entries are not looked at.
                        zipinputstream.nextEntry ?: break
                        // Each entry is collected fully in memory before being written, so peak
                        // memory grows with the largest entry.
                        val buffer = ByteArrayOutputStream()
                        var n: Int
                        val buf = ByteArray(1024)
                        while (zipinputstream.read(buf).also { n = it } != -1) buffer.write(
                            buf,
                            0,
                            n
                        )
                        outputStream.write(buffer.toByteArray())
                    }
                    outputStream.flush()
                }
            }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is caught before IOException because it is a subclass; both
            // cases return false.
            Log.e(TAG, "Suddenly, our zip file is gone (${zipFilename})!", e)
            return false
        } catch (e: IOException) {
            Log.e(TAG, "Error reading zip file $zipFilename", e)
            return false
        } finally {
            // The zip file is deleted whether or not unzipping succeeded.
            zipFile.delete()
        }

        return true
    }
}

package no.quarivik.ebok

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.adobe.reader.ReaderMainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import no.quarivik.ebok.arkvennaccess.RedirectsFollower
import no.quarivik.ebok.arkvennaccess.asynctasks.UrlFileDownloaderTask
import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil

/**
 * Utility for downloading files based on doc.nacsm inputs
 */
class NacsmUtility
/**
 * Constructor
 * @param alertContextActivity activity to set context for dialogs
 * @param quietBackgroundVersion whether it is OK to download without attended user dialog interaction
 * @param nacsmFilename name of the .nacsm file which could be the database identifying column value
 * @param avoidStreamingFormat whether it is OK to avoid streaming formats such as audio zip files
 * @param booksTableBookUri [Uri] for the row in the books table that corresponds to the book being downloaded
 * @param forDownloadManager the parent activity to return the download to (so that we can check it is still there before launching the download follower service)
 */
    (private val alertContextActivity: AppCompatActivity, private val quietBackgroundVersion: Boolean, private val avoidStreamingFormat: Boolean, private val nacsmFilename: String, private val forDownloadManager: AppCompatActivity, private val booksTableBookUri: Uri) {

    /**
     * Download the file described by the .nacsm file
     */

    fun downloadNACSMFileWithDownloadManager(notifier: DownloadFileNotifiable): Boolean {
        // The return value only says whether the flow started; later failures and cancellations
        // arrive through the notifier.
        return downloadNACSMFile(notifier)
    }

    /**
     * Download a file
     * @param notifier the object to notify once the download completes
     * @return true if the download was started (could be in progress), false otherwise
     */
    private fun downloadNACSMFile(notifier: DownloadFileNotifiable): Boolean {
        // if this is external storage, check SD card is mounted
        val storageUtil = StorageUtil()
        // Storage is checked before the file is parsed. Every early exit reports
        // downloadCompleted(false, ...), so the notifier always gets a result.
        val canWriteToStorage = storageUtil.isWritable
        if (!canWriteToStorage) {
            notifier.downloadCompleted(false, null, null)
            return false
        }
        val nacsmDetails: NacsmDetails
        try {
            // Only FileNotFoundException is handled here; any other exception from parsing
            // propagates to the caller.
            nacsmDetails = LibraryDatabaseRoutines.parseNACSMinput(nacsmFilename)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "File not found: $nacsmFilename", e)
            notifier.downloadCompleted(false, null, null)
            return false
        }

        // preferredFormat drives the zip prompt and the unzip flag below, so a null value ends the
        // flow here.
        if (nacsmDetails.preferredFormat == null) {
            Log.w(TAG, "Preferred format seems to be null for $nacsmDetails")
            notifier.downloadCompleted(false, null, null)
            return false
        }

        // Confirm with the user if the download is going to not be released as a stream first
        if (nacsmDetails.preferredFormat!!.equals("application/zip", ignoreCase = true) && !quietBackgroundVersion) {
            // The dialog is built on the UI thread, and this method returns true before the user
            // answers. Quiet background runs skip the prompt.
            alertContextActivity.runOnUiThread {
                AlertDialog.Builder(alertContextActivity)
                        .setTitle(alertContextActivity.resources.getString(R.string.app_name))
                        .setMessage(alertContextActivity.resources.getString(R.string.warning_audio_book_can_only_be_downloaded_not_streamed))
                        .setPositiveButton(R.string.yes) { arg0, arg1 -> continueDownloadAfterNoStreamingWarning(nacsmDetails, notifier, storageUtil) }
                        .setNegativeButton(R.string.no) { arg0, arg1 ->
                            notifier.userSimplyClickedCancel()
                            notifier.downloadCompleted(false, null, null)
                        }
                        .setIcon(R.drawable.ark_logo_small).show()
            }
        } else {
            continueDownloadAfterNoStreamingWarning(nacsmDetails, notifier, storageUtil)
        }
        // true means started or waiting on the user, not that the download succeeded.
        return true
    }

    /**
     * Continue flow after the use may have been warned about non-streaming content and selected yes
     * @param nacsmDetails parsed details out of the nacsm file
     * @param notifier the object to notify once the download completes
     * @param storageUtil StorageUtil for determining where to store the downloaded files
     */
    private fun continueDownloadAfterNoStreamingWarning(nacsmDetails: NacsmDetails, notifier: DownloadFileNotifiable, storageUtil: StorageUtil) {
        // activeNetworkInfo is null with no network; that or a disconnected network ends with a
        // failure callback and no dialog.
        val cm = alertContextActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected) {
            // check that we are not on a mobile connection
            if (activeNetwork.type != ConnectivityManager.TYPE_WIFI && !quietBackgroundVersion) {
                // Any connected non-Wi-Fi network asks first unless quietBackgroundVersion is set.
                alertContextActivity.runOnUiThread {
                    AlertDialog.Builder(alertContextActivity)
                            .setTitle(alertContextActivity.resources
                                    .getString(R.string.app_name))
                            .setMessage(alertContextActivity.resources
                                    .getString(R.string.warning_not_wifi_connection))
                            .setPositiveButton(android.R.string.ok)
                            { arg0, arg1 -> finallyProceedToDownload(nacsmDetails, notifier, storageUtil) }
                            .setNegativeButton(android.R.string.cancel)
                            { arg0, arg1 ->
                                notifier.userSimplyClickedCancel()
                                notifier.downloadCompleted(false, null, null)
                            }
                            .setIcon(R.drawable.ark_logo_small).show()
                }
            } else {
                finallyProceedToDownload(nacsmDetails, notifier, storageUtil)
            }
        } else {
            notifier.downloadCompleted(false, null, null)

        }
    }

    private fun finallyProceedToDownload(nacsmDetails: NacsmDetails, notifier: DownloadFileNotifiable, storageUtil: StorageUtil) {
        val documentUrl: String?
        documentUrl = if (avoidStreamingFormat) nacsmDetails.getDocumentUrlNotStreaming() else nacsmDetails.getDocumentUrlFormatAgnostic()
        // A null filename becomes "", leaving a path that ends in "/".
        var localFilename = nacsmDetails.createFilename(documentUrl)
        if (localFilename == null) localFilename = ""
        // deal with % characters that might come from epub title
        // % characters otherwise cannot be used in the file name and causes permissions issues in unrelated locations
        localFilename = localFilename.replace(Pattern.quote("%").toRegex(), "X")
        // This path is used only by the ReaderMainActivity branch and the failure callback; the
        // DownloadManager branch replaces it.
        var fileDestinationPathInsideApplSpecificFolder = storageUtil.getBookStorageFolder()
                .toString() + "/" + localFilename

        // The failure callback still receives the computed path, even though nothing was
        // downloaded.
        if (documentUrl == null || documentUrl.isBlank()) {
            Log.w(TAG, "Couldn't download file. URL was null or empty.")
            notifier.downloadCompleted(false, documentUrl, fileDestinationPathInsideApplSpecificFolder)
            return
        }


        // The in-app downloader is used only when the parent is ReaderMainActivity and the chosen
        // URL is not documentUrlNotStreaming; every other case goes through DownloadManager.
        if (forDownloadManager is ReaderMainActivity &&
                documentUrl != nacsmDetails.getDocumentUrlNotStreaming()) {
            // For now in order to avoid the long list of external dependencies that are required
            // I will resort to the old solution of having a separate download process for
            // the audio-zip version
            val downloadUrl = documentUrl
            alertContextActivity.runOnUiThread {
                val urlFileDownloaderTask = UrlFileDownloaderTask()

                HLog.htmlLogToExceptionHandlers("Using ReaderMainActivity's downloader because the streaming format is not uses in documentUrlNotStreaming field.")
                // Unzipping follows the MIME type, not which of the two URLs was chosen.
                urlFileDownloaderTask
                        .setUnzipAndConcatenate(nacsmDetails.preferredFormat!!.equals("application/zip", ignoreCase = true))
                urlFileDownloaderTask.execute(downloadUrl, fileDestinationPathInsideApplSpecificFolder, notifier, forDownloadManager.application)
            }
        } else {
            // download into the app-specific external files folder, removing any previous copy first
            fileDestinationPathInsideApplSpecificFolder = alertContextActivity.getExternalFilesDir(null).toString() + "/" + localFilename
            // Any earlier copy at the destination is removed first; delete() just returns false
            // when there is none.
            File(fileDestinationPathInsideApplSpecificFolder).delete()
            // pass local var fileDestinationPathInsideApplSpecificFolder to coroutine that actually calls the DownloadManager
            val downloadDestination = fileDestinationPathInsideApplSpecificFolder
            val finalDocumentUrl: String = documentUrl
            val applicationContext = forDownloadManager.application as ArkLeserApplication
            // The rest runs in the application's scope, so it continues after this activity goes
            // away.
            applicationContext.applicationScope.launch {

                // Only requests to our own service get an authorization header; a blank header counts as none
                var authHeaderToUseThisEventually: String? = null
                if (isOwnServiceUrl(finalDocumentUrl)) {
                    // Header creation is serialized on the shared server-access object. A blank
                    // header becomes null, so no empty Authorization header is sent.
                    synchronized(applicationContext.serverAccess) {
                        authHeaderToUseThisEventually = applicationContext.serverAccess.createAuthHeader(applicationContext)
                        if (authHeaderToUseThisEventually?.trim { it <= ' ' } == "") {
                            authHeaderToUseThisEventually = null
                        }
                    }
                }

                // Make a quick request to follow redirects before passing out the terminal URL
                // to the DownloadManager.  This was quite consistently problematic with Amazon
                // URLs which are signed and fingerprinted based on certain details of the request
                // such as which domain the service proper is to find at.
                val urlToUseThisEventually = try {
                    // An empty result or any exception falls back to the original URL, so a failed
                    // redirect probe never stops the download.
                    val redirectsFollower = RedirectsFollower(5)
                    val resolvedUrl = redirectsFollower.followThoseRedirects(finalDocumentUrl, authHeaderToUseThisEventually)
                    if (resolvedUrl.isNotEmpty()) {
                        resolvedUrl
                    } else {
                        finalDocumentUrl
                    }
                } catch (e : Exception) {
                    HLog.htmlLogToExceptionHandlers("Call to RedirectsFollower.followThoseRedirects() failed: ${e}")
                    finalDocumentUrl
                }

                val downloadUri = Uri.parse(urlToUseThisEventually)
                val request = DownloadManager.Request(downloadUri)
                try {
                    val authHeader = authHeaderToUseThisEventually
                    if (authHeader != null) {
                        // The host is checked on the final URL, so a redirect to any host other
                        // than our own service drops the header even when the first URL was our
                        // own service. A malformed URL also skips the header.
                        val urlAuthCheck = URL(urlToUseThisEventually)
                        // Only add this if the host belongs to our own service.
                        if (isOwnServiceUrl(urlAuthCheck.toString())) {
                            request.addRequestHeader("Authorization", authHeader)
                        }
                    }
                } catch (mal: MalformedURLException) {
                    Log.e(TAG, "MalformedURLException:", mal)
                }

                request.setDescription(forDownloadManager.getString(R.string.download_manager_downloading_to_local))
                // Without a book title, the notification title is the app string followed by " ---
                // ".
                request.setTitle(nacsmDetails.bookTitle ?: (forDownloadManager.getString(R.string.ark_ebok) + " --- "))
                val properDestinationUriFile = if (downloadDestination.startsWith("file://")) {
                    downloadDestination
                } else {
                    "file://$downloadDestination"
                }
                FirebaseCrashlytics.getInstance().log("Will now call the DownloadManager. Destination Uri will be set to $properDestinationUriFile")
                request.setDestinationUri(Uri.parse(properDestinationUriFile))
                val dm = forDownloadManager.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                // register the download for later follow-up
                val followerServiceIntent = Intent(forDownloadManager, DownloadsFollowerService::class.java)

                // The status is stored before enqueue, whether or not enqueue then succeeds.
                LibraryDatabaseRoutines.setDownloadStatus(LibraryDatabaseRoutines.getFilenameWithoutPath(nacsmFilename), ArkSettingsKeys.DOWNLOAD_STATUS_DOWNLOADING, forDownloadManager)
                // The id stays -1 when no DownloadManager is available or enqueue rejects the
                // request, and that value is still registered below.
                var thisDmDownloadId: Long = -1
                try {
                    if (dm != null) {
                        thisDmDownloadId = dm.enqueue(request)
                    }
                } catch (iae: IllegalArgumentException) {
                    Log.e(TAG, "Couldn't enqueue download.", iae)
                }
                DownloadsFollowerService.registerDownload(thisDmDownloadId, booksTableBookUri, notifier)
                HLog.htmlLogToExceptionHandlers("Starting the DownloadsFollowerService for our downloaded to execute. ")
                // Only the follower service start depends on the parent being resumed; by this
                // point the download is already queued and registered.
                if (forDownloadManager.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    forDownloadManager.applicationContext.startService(followerServiceIntent)
                } else {
                    Log.i(TAG, "Aborting download launch since our parent activity $forDownloadManager doesn't seem to be in the foreground.")
                    FirebaseCrashlytics.getInstance().log("Aborting download launch since our parent activity $forDownloadManager doesn't seem to be in the foreground.")
                }
            }
        }
    }

    // Matches the exact host or any subdomain, case-insensitively with Locale.ROOT; a malformed
    // URL counts as not ours.
    private fun isOwnServiceUrl(url: String): Boolean {
        return try {
            val host = URL(url).host.lowercase(Locale.ROOT)
            host == "ebook-service.example" || host.endsWith(".ebook-service.example")
        } catch (e: MalformedURLException) {
            false
        }
    }

    companion object {
        private const val TAG = "ARK.[NacsmUtility]"
    }
}

package no.quarivik.ebok

import android.app.DownloadManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteFullException
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.collection.LongSparseArray
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.adobe.reader.ReaderApp
import com.adobe.reader.ReaderMainActivity

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

import kotlin.io.NoSuchFileException

import no.quarivik.ebok.util.ArkSettingsKeys
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil

/**
 * A foreground service that polls DownloadManager for registered downloads, broadcasts progress,
 * and on completion stores the file in book storage and updates the library record.
 */
class DownloadsFollowerService : Service() {

    private var receiver: MyBroadcastReceiver? = null
    private var receiverRegistered = false
    
    override fun onBind(intent: Intent): IBinder? {
        startNotificationAndCallForForeground()
        return null
    }

    private fun startNotificationAndCallForForeground() {
        // Make sure we don't get closed. Pretty pretty please.
        val notificationIntent = Intent(this, ReaderMainActivity::class.java)
        // FLAG_IMMUTABLE exists from M on. Newer platforms reject a PendingIntent that sets no
        // mutability flag.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )


        val notification: Notification = NotificationCompat.Builder(this, getString(R.string.downloads_follower_service_notification_channel_id))
            .setSmallIcon(R.drawable.ark_logo_small)
            .setContentIntent(pendingIntent)
            .setContentTitle(getString(R.string.downloads_follower_service_notification_title))
            .setContentText(getString(R.string.downloads_follower_service_notification_description))
            .build()

        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this)
        notificationManager.notify(DOWNLOADS_FOLLOWER_SERVICE_NOTIFICATION_ID, notification)
        // From Q on, the service declares its foreground type as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                DOWNLOADS_FOLLOWER_SERVICE_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        else {
            startForeground(DOWNLOADS_FOLLOWER_SERVICE_NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        // If we do not unregister ourselves here the service cannot be properly garbage collected.
        if (receiverRegistered) {
            // The flag is cleared before unregistering, so this path and
            // removeNotificationAndStopSelfIfApplicable never unregister the same receiver twice.
            receiverRegistered = false
            unregisterReceiver(receiver)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On a restart by the system the intent can be null. In that case there is nothing to
        // follow, and the service stops.
        val returnedValue = super.onStartCommand(intent, flags, startId)
        if (intent == null) {
            stopSelf()
            return returnedValue
        }
        // This runs on every start. Reusing the same notification ID updates one notification
        // rather than adding more.
        startNotificationAndCallForForeground()

        // The receiver is created once and reused on later starts. Its init block marks it as
        // registered.
        if (!receiverRegistered && receiver == null) {
            receiver = MyBroadcastReceiver()
        }
        // Register receiver for when a download is complete
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE).apply {
            addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
            addAction(DownloadManager.ACTION_VIEW_DOWNLOADS)
        }
        // DownloadManager broadcasts come from the system download process, so this registration
        // must be exported.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // Removal requests are only accepted from within this app
        ContextCompat.registerReceiver(this, receiver, IntentFilter(REMOVAL_REQUEST), ContextCompat.RECEIVER_NOT_EXPORTED)
        launchProgressTracker()
        return returnedValue
    }

    @Synchronized
    private fun launchProgressTracker() {
        // The check and set happen under the lock, so repeated starts launch at most one tracker
        // thread.
        if (progressTrackerRunning) {
            return
        }
        progressTrackerRunning = true
        ArkLeserApplication.cachedThreadPool.execute { surveilDownloadIDs() }
        return
    }

    /**
     * Will follow the progress as long as there is at least one downloadID in the list to follow.
     * Will submit a new request every 500 ms as long as there is something to do.
     * Will send a broadcast intent for each reading containing the downloadID, uri, bytes_so_far
     * and total_size.
     * Needs the downloadID to query the downloadManager to find and note the latest values.
     * Needs the uri to be able to tell the UI which file it relates to.
     * Please note: There is no point in starting / running more than one of this.
     * Intent verb is: DOWNLOAD_PROGRESS_REPORT
     * Intent's extra records: _id, uri, total_size, bytes_so_far, local_uri
     */
    private fun surveilDownloadIDs() {
        // Minimize object creation in expectation of a long life.
        val query = DownloadManager.Query()
        // The keys are copied into an array each round, so downloads registered meanwhile are
        // picked up on the next round, and changes to the map do not disturb this round's query.
        // The loop ends once the registry is empty.
        while (downloadIDs.isNotEmpty()) {
            val listCurrentlySurveiledDownloadIDs = downloadIDs.keys.toLongArray()
            // This guards against the registry being emptied between the loop check and the
            // snapshot.
            if (listCurrentlySurveiledDownloadIDs.isEmpty()) {
                break
            }

            // Note for future revisitors:
            // Group filters for the same argument are automatically OR'ed, so there is no need to provide an explicit filter type.
            query.setFilterById(*listCurrentlySurveiledDownloadIDs)
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The cursor is closed at the end of every round.
            downloadManager.query(query).use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val downloadId: Long = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)).toLong()
                        // The query can return rows for IDs that were dropped from the registry
                        // since the snapshot. Those rows are skipped.
                        if (!downloadIDs.keys.contains(downloadId)) {
                            // These are not the droids you're looking for ...
                            continue
                        }
                        val totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val currentDestinationUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        val progressIntent = Intent(DOWNLOAD_PROGRESS_REPORT)
                        // The entry can have been removed by the receiver after the key check, so
                        // a null value only skips this row.
                        val bookUri = downloadIDs[downloadId]
                        if (bookUri == null) {
                            Log.e(TAG, "Got a null value for bookUri from the system download manager.")
                        } else {
                            progressIntent.putExtra("uri", bookUri)
                            progressIntent.putExtra("_id", downloadId)
                            progressIntent.putExtra("total_size", totalSize)
                            progressIntent.putExtra("bytes_so_far", bytesSoFar)
                            // local_uri is only added once DownloadManager reports a local file,
                            // so receivers must treat it as optional.
                            if (currentDestinationUri != null) {
                                progressIntent.putExtra("local_uri", currentDestinationUri)
                            }
                            sendBroadcast(progressIntent)
                        }
                    }
                } catch (e: CursorIndexOutOfBoundsException) {
                    // This only ends the current round. Polling resumes after the sleep.
                    Log.v(
                        TAG, "Cursor index off bounds. Download cancelled? ${e.localizedMessage}"
                    )
                }
            }
            try {
                // Polling interval. An interrupt only shortens this sleep and does not stop the
                // loop.
                Thread.sleep(500)
            } catch (ex: InterruptedException) {
            }
        }
        // No more downloads to be surveiled. Return.
        synchronized(this) {
            progressTrackerRunning = false
        }
        // A download registered after the last check is picked up by a new tracker.
        if (downloadIDs.isNotEmpty()) {
            launchProgressTracker()
        }
    }

    override fun onCreate() {
        // The service is being created
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        /**
         * The flag is set when the receiver is constructed, not when registerReceiver runs.
         */
        init {
            receiverRegistered = true
        }

        override fun onReceive(context: Context, intent: Intent) {
            HLog.v(TAG, "BroadcastReceiver.onReceive() enter")
            HLog.v(TAG, "\tincoming intent: $intent")
            if (intent.extras != null) {
                intent.extras!!.keySet()?.let { keys ->
                    keys.forEach { key ->
                        HLog.v(TAG, "$key = ${intent.extras?.get(key)}")
                    }
                }
            }
            // What have we been notified about?
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Somebody wants to remove an unwanted book from the queue of downloads.
            if (intent.action == REMOVAL_REQUEST) {
                // The "uri" extra must be a Uri. Any other type is read as null and nothing is
                // removed.
                val unwantedBookUri = intent.extras?.get("uri") as? Uri
                if (unwantedBookUri != null && downloadIDs.containsValue(unwantedBookUri)) {
                    // Every download ID mapped to this uri is cancelled in DownloadManager, and
                    // its notifier is told the download did not complete.
                    downloadIDs.keys.forEach { dId ->
                        if (downloadIDs[dId] == unwantedBookUri) {
                            HLog.v(TAG, "Removing uri $unwantedBookUri from DownloadManager" )
                            downloadManager.remove(dId)
                            notifiers.get(dId)?.let {
                                it.downloadCompleted(false, null, null)
                                notifiers.remove(dId)
                            }
                        }
                    }
                }

                removeNotificationAndStopSelfIfApplicable()
                return
            }

            // 0 is the fallback when no usable ID is found. It is never a registry key that is
            // registered here, so handling stops at the registry lookup.
            var downloadID: Long = 0
            if (intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            } else {
                // The download notification was clicked. That is, the user clicked
                // in the downloads notifications
                val longArrayExtra = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                if (longArrayExtra != null) {
                    // If several clicked IDs are tracked, the last tracked one in the array wins.
                    for (downloadIDInCandidatesList in longArrayExtra) {
                        if (downloadIDs.containsKey(downloadIDInCandidatesList)) {
                            downloadID = downloadIDInCandidatesList
                        }
                    }
                }
            }

            // Broadcasts for downloads that were not registered here, including the fallback ID 0,
            // end handling at this point.
            val downloadedBookReferredToByUri = downloadIDs[downloadID] ?: return

            // Open download.
            val query = DownloadManager.Query()
            query.setFilterById(downloadID)
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    val bookRecord = LibraryDatabaseRoutines.uriToContentValues(contentResolver, downloadedBookReferredToByUri)

                    // We're here because the download was completed, but sadly not successfully.
                    downloadIDs.remove(downloadID)
                    // The notifier is read before it is removed so that it can still be told the
                    // outcome below.
                    val notifiable = notifiers[downloadID]
                    if (notifiable != null) {
                        notifiers.remove(downloadID)
                    }
                    val filenameWithExtension = bookRecord.getAsString("file_name")
                    // Reset db record save state.
                    if (filenameWithExtension != null && filenameWithExtension.isNotEmpty()) LibraryDatabaseRoutines.setDownloadStatus(filenameWithExtension, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                    val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                    subIntent.putExtra("uri", downloadedBookReferredToByUri)
                    sendBroadcast(subIntent)
                    HLog.v(TAG, "Suddenly didn't get any cursor from querying the downloadManager db ...")
                    notifiable?.downloadCompleted(false, null, null)
                    removeNotificationAndStopSelfIfApplicable()
                    return
                }
                // A click does not consume the download. The registry entry is kept, so the
                // completion broadcast for this ID is still handled later, and the service only
                // stops if nothing else is tracked.
                if (intent.action == DownloadManager.ACTION_NOTIFICATION_CLICKED || intent.action == DownloadManager.ACTION_VIEW_DOWNLOADS) {
                    // Get the mime-type of the original file
                    val mimetypeFromDb = LibraryDatabaseRoutines.uriToContentValues(contentResolver, downloadedBookReferredToByUri).getAsString("dc_format")

                    // If the book is of one of the mimetypes below, set it to open as speech/audio.
                    // Otherwise set to open as text. Feel free to add more mimetypes as you see fit.
                    val openAsSpeech: Boolean = (mimetypeFromDb.equals("audio/aac", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/mpeg", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/mpg", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/m3u", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/m3u8", ignoreCase = true)
                            || mimetypeFromDb.equals("video/mp4", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/mp4", ignoreCase = true)
                            || mimetypeFromDb.equals("audio/mp3", ignoreCase = true))

                    // Store whether it is a text book being downloaded and then opened.
                    val sharedPref = getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                    // For example, "audio/mpeg" stores false here, while "application/epub+zip" or
                    // a missing dc_format (null never equals a listed type) stores true.
                    with (sharedPref.edit()) {
                        putBoolean("BooksAsWrittenText", !openAsSpeech)
                        apply()
                    }

                    // Show library.
                    val showLibraryIntent = Intent(context, ReaderMainActivity::class.java)
                    // The activity is started from a receiver context, which needs a new task.
                    showLibraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(showLibraryIntent)
                    removeNotificationAndStopSelfIfApplicable()
                } else {
                    HLog.v(TAG, "Wanted action was ${intent.action} ...")
                    // Completion takes the ID out of the registry before the file is processed, so
                    // the polling thread stops reporting progress for it.
                    downloadIDs.remove(downloadID)
                    val notifiable = notifiers[downloadID]
                    if (notifiable != null) {
                        notifiers.remove(downloadID)
                    }
                    var parcelFileDescriptor: ParcelFileDescriptor? = null
                    try {
                        parcelFileDescriptor = downloadManager.openDownloadedFile(downloadID)
                    } catch (e: FileNotFoundException) {
                    } catch (e: SecurityException) {
                    }
                    // Move file.
                    val downloadedRecord = LibraryDatabaseRoutines.uriToContentValues(contentResolver, downloadedBookReferredToByUri)
                    val filenameWithExtension = downloadedRecord.getAsString("file_name")
                    val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // Success needs both an opened descriptor and STATUS_SUCCESSFUL. If
                    // openDownloadedFile threw, the descriptor is still null and the failure
                    // branch runs.
                    if (parcelFileDescriptor != null && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                        // The record's dc_format is the library entry's (a streamed book's licence
                        // gives audio/m3u); the stored file takes the format the download was named
                        // for (NacsmDetails.createFilename).
                        when (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))?.substringAfterLast('.')) {
                            "zip" -> downloadedRecord.put("dc_format", "application/zip")
                            "mp3" -> downloadedRecord.put("dc_format", ArkSettingsKeys.RMMimeTypes.MP3.toString())
                        }
                        // The copy or unzip may take a while, so it runs off the main thread; the
                        // outcome is reported back on it.
                        ArkLeserApplication.cachedThreadPool.execute {
                            moveFileAndUpdateLibrary(parcelFileDescriptor, downloadedRecord, downloadedBookReferredToByUri)
                            ReaderApp.runOnUiThread {
                                notifiable?.downloadCompleted(true, null, null)
                                removeNotificationAndStopSelfIfApplicable()
                            }
                        }
                    } else {
                        HLog.v(TAG, "Download Failed. " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
                        Log.w(TAG, "Telling downloadManager to delete $parcelFileDescriptor")
                        // Make sure the downloadManager deletes unfinished download
                        val numberOfDeletedFiles = downloadManager.remove(downloadID)

                        if (numberOfDeletedFiles != 1) { // This should always result in 1.
                            Log.w(TAG, "Trying to delete file from unsuccessful download failed. $numberOfDeletedFiles file(s) reported to be removed from the DownloadManager.")
                        }
                        // If no bare filename can be derived, the save state is left unchanged.
                        val filenameWithoutPath = LibraryDatabaseRoutines.getFilenameWithoutPath(filenameWithExtension)
                        if (filenameWithoutPath != null) {
                            // Just in case the failed download was an update of an existing book, and to reset the value from its save download state.
                            LibraryDatabaseRoutines.setDownloadStatus(filenameWithoutPath, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                        }

                        val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                        // For a failed download COLUMN_REASON holds either an HTTP status code or
                        // one of DownloadManager's ERROR_* codes, so the value under this key is
                        // not always an HTTP status.
                        subIntent.putExtra(NEWLY_DOWNLOADED_FILE_HTTP_STATUS, cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)))
                        subIntent.putExtra("uri", downloadedBookReferredToByUri)
                        sendBroadcast(subIntent)
                        notifiable?.downloadCompleted(false, null, null)
                        removeNotificationAndStopSelfIfApplicable()
                    }
                }
            }
        }

        /**
         * The service stops only when no tracked downloads remain. Otherwise the receiver and the
         * notification stay in place.
         */
        private fun removeNotificationAndStopSelfIfApplicable() {
            // We're done. No more downloads on the plate
            if (downloadIDs.isEmpty()) {
                HLog.v(TAG, "No more downloads to wait for. Unregistering receiver and shutting down service.")
                // Stop receiver
                if (receiverRegistered) {
                    receiverRegistered = false
                    unregisterReceiver(receiver)
                }

                // Tell the system it can get rid of the notification now. This removes the icon from the status bar.
                val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this@DownloadsFollowerService)
                notificationManager.cancel(DOWNLOADS_FOLLOWER_SERVICE_NOTIFICATION_ID)

                // Stop service
                stopSelf()
            }
        }

        /**
         * Stores the downloaded file in the book storage folder and then hands the record to
         * finish. Failures are reported through DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY.
         */
        private fun moveFileAndUpdateLibrary(parcelFileDescriptor: ParcelFileDescriptor,
                                             bookRecord: ContentValues,
                                             downloadedBookReferredToByUri: Uri) {
            val storageUtil = StorageUtil()
            // If storage is not writable, nothing is saved and only an error broadcast is sent.
            if (storageUtil.isWritable) {
                var savedFile: String = ""
                // "notfound" stands in for a missing file_name so that the path building below
                // always has a string.
                val filenameWithExtension = bookRecord.getAsString("file_name") ?: "notfound"
                val mimetypeNewBook: String? = bookRecord.getAsString("dc_format")
                // Zip downloads are unpacked into one concatenated file. Every other type is
                // copied as is.
                if ("application/zip".equals(mimetypeNewBook, ignoreCase = true)) {
                    savedFile = unzipAndConcatenate(parcelFileDescriptor, bookRecord, storageUtil)
                    if (savedFile == "") {
                        // Oops
                        val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                        subIntent.putExtra(NEWLY_DOWNLOADED_FILE, bookRecord.getAsString("file_name"))
                        subIntent.putExtra("uri", downloadedBookReferredToByUri)
                        sendBroadcast(subIntent)
                        // Reset download state
                        LibraryDatabaseRoutines.setDownloadStatus(filenameWithExtension, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                        return
                    }
                } else {
                    // Make sure {filenameWithExtension} isn't viewed as corrupted during the move.
                    LibraryDatabaseRoutines.setDownloadStatus(filenameWithExtension, ArkSettingsKeys.DOWNLOAD_STATUS_UNZIPPING, this@DownloadsFollowerService)

                    // Tell UI the download has finished and is now being unzipped.
                    val subIntent = Intent(DOWNLOADER_UNZIPPING)
                    subIntent.putExtra("uri", downloadedBookReferredToByUri)
                    sendBroadcast(subIntent)
                    // substringBeforeLast returns the whole name when there is no dot. For
                    // example, "book.epub" with dc_format "application/epub+zip" gives "book" plus
                    // the subtype "epub+zip", which is mapped to "epub". A missing dc_format falls
                    // back to "unknown", which has no '/' and is therefore used whole as the
                    // extension.
                    val filenameWithoutExt = filenameWithExtension.substringBeforeLast('.')
                    // The file extension is taken from the subtype of the mime type.
                    val mime: String = bookRecord.getAsString("dc_format") ?: "unknown"
                    var extension: String = mime.substringAfterLast('/')
                    if (extension == "epub+zip") extension = "epub"
                    val destinationFile = File("${storageUtil.getBookStorageFolder()}/$filenameWithoutExt.$extension")
                    // Writing the content of the file to the intended destination. Or not. Depending on how well our attempt goes.
                    var writeOperationSucceeded = false
                    HLog.v(TAG, "Trying to store file as $destinationFile")
                    try {
                        // AutoCloseInputStream closes the descriptor when the stream closes.
                        ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor).use { inputStream ->
                            FileOutputStream(destinationFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                        // This is only reached after both streams are closed without an exception.
                        writeOperationSucceeded = true
                    } catch (ex1: FileNotFoundException) {
                        Log.e(TAG, " " + ex1.localizedMessage, ex1)
                    } catch (ex2: NoSuchFileException) {
                        Log.e(TAG, " " + ex2.localizedMessage, ex2)
                    } catch (ex3: IOException) {
                        Log.e(TAG, " " + ex3.localizedMessage, ex3)
                    }

                    if (!writeOperationSucceeded) {
                        Log.w(TAG, "Trying to move file to $destinationFile failed!")
                        val filenameWithoutPath = LibraryDatabaseRoutines.getFilenameWithoutPath(filenameWithExtension)
                        if (filenameWithoutPath != null) {
                            try {
                                // Just in case the failed download was an update, reset download state.
                                LibraryDatabaseRoutines.setDownloadStatus(filenameWithoutPath, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                            } catch (e: SQLiteFullException) {
                                Log.e(TAG, " " + e.localizedMessage, e)
                            }
                        }
                        val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                        subIntent.putExtra(NEWLY_DOWNLOADED_FILE, destinationFile.absolutePath)
                        subIntent.putExtra("uri", downloadedBookReferredToByUri)
                        sendBroadcast(subIntent)
                        return
                    } else {
                        // Keep {savedFile} variable up-to-date
                        savedFile = destinationFile.absolutePath
                        HLog.v(TAG, "File moved to $savedFile")
                    }
                }

                // Use output filename as filename in library, but only the filename without path
                // savedFile is a full path at this point. Only the name part is stored in the
                // record, because finish looks the file up inside the book storage folder.
                bookRecord.put("file_name", LibraryDatabaseRoutines.getFilenameWithoutPath(savedFile))
                // filenameWithExtension is the record's name from before the download, and it is
                // passed on as the file to replace.
                finish(bookRecord, filenameWithExtension, downloadedBookReferredToByUri, storageUtil)
            }
            else {
                // TODO: Get a string in here
                Log.w(TAG, "External storage is not writable. Couldn't download file.")
                parcelFileDescriptor.close()
                val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                subIntent.putExtra("uri", downloadedBookReferredToByUri)
                sendBroadcast(subIntent)
            }
        }

        /**
         * Points the library record at the new file. The old file and the old record are removed
         * only after the record update succeeds. If the name is unusable, the old file is kept.
         */
        private fun finish(databaseValues: ContentValues,
                           fileToReplace: String,
                           downloadedBookReferredToByUri: Uri,
                           storageUtil: StorageUtil) {
            var filenameIsOk = true
            // A filename counts as usable only if the key exists, the value is non-null and
            // non-empty, and the file exists in the book storage folder.
            if (!databaseValues.containsKey("file_name") || databaseValues.getAsString("file_name") == null) {
                filenameIsOk = false
                // TODO: Get a particular message in here: "Normally this shouldn't happen. Updating book again, via the top menu, might fix this"
            } else if (databaseValues.getAsString("file_name").isEmpty()) {
                filenameIsOk = false
                // TODO: Get a particular message in here: "Normally this shouldn't happen. Updating book again, via the top menu, might fix this"
            }
            if (filenameIsOk) {
                val newFilePath = File("${storageUtil.getBookStorageFolder()}/${databaseValues.getAsString("file_name")}")
                filenameIsOk = newFilePath.exists()
            }
            if (filenameIsOk) {
                val rawPath = "${ReaderApp.getDocumentsDirectory()}/${databaseValues.getAsString("file_name")}"
                // The record is updated first. Only if that succeeds is the old file deleted and
                // the old library record removed.
                val recordUpdated = resetDbBookValues(databaseValues, downloadedBookReferredToByUri)
                if (!recordUpdated) {
                    Log.w(TAG, "Trying to reset book values failed. Will reuse the original file instead of the downloaded one.")
                    // TODO: Get a particular message in here: "Normally this shouldn't happen. Updating book again, via the top menu, might fix this"
                    // Reset download state
                    LibraryDatabaseRoutines.setDownloadStatus(fileToReplace, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                    val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                    subIntent.putExtra(NEWLY_DOWNLOADED_FILE, rawPath)
                    subIntent.putExtra("uri", downloadedBookReferredToByUri)
                    sendBroadcast(subIntent)
                    return
                }

                // Set status for the new file name
                // After a successful update, the save state is cleared for the new file name.
                LibraryDatabaseRoutines.setDownloadStatus(databaseValues.getAsString("file_name"), ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)

                // Remove old file, it's no longer needed, unless the new file took its name.
                val newFileHasOtherName = fileToReplace != databaseValues.getAsString("file_name")
                val bookFile = File("${storageUtil.getBookStorageFolder()}/$fileToReplace")
                if (newFileHasOtherName) bookFile.delete()
                // Remove old record file name from library index.
                val oldRecordReferredToByOldFileIdentifier = LibraryDatabaseRoutines.getBookUriFromFilename(fileToReplace, this@DownloadsFollowerService)
                // The old record is deleted only if a record is found for the old filename.
                if (oldRecordReferredToByOldFileIdentifier != null && newFileHasOtherName) {
                    contentResolver.delete(oldRecordReferredToByOldFileIdentifier, null, null)
                }
                // TODO: Give this part of the code back to the database or Library (preferably to LibraryDatabaseRoutines), as it has nothing to do with this.
                val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_SUCCESSFULLY)
                subIntent.putExtra(NEWLY_DOWNLOADED_FILE, rawPath)
                subIntent.putExtra("uri", downloadedBookReferredToByUri)
                sendBroadcast(subIntent)
                HLog.v(TAG, "Broadcast DOWNLOAD_COMPLETELY_FINISHED_SUCCESSFULLY sent. But we haven't called addnewbooktodb ...")
            }
            else {
                // The filename is not existent
                try {
                    Log.w(TAG, "There was a problem with the name of the new file (" + databaseValues.containsKey("file_name") + ")."
                            + " Will reuse the original file instead of the downloaded one.")
                    // Reset download state
                    LibraryDatabaseRoutines.setDownloadStatus(fileToReplace, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                    val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                    subIntent.putExtra(NEWLY_DOWNLOADED_FILE, databaseValues.getAsString("file_name"))
                    subIntent.putExtra("uri", downloadedBookReferredToByUri)
                    sendBroadcast(subIntent)
                } catch (e: SecurityException) {
                    Log.e(TAG, "There was a security related problem with the new file. Will reuse the original file instead of the downloaded one.")
                    e.printStackTrace()
                    // Reset download state
                    LibraryDatabaseRoutines.setDownloadStatus(fileToReplace, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, this@DownloadsFollowerService)
                    val subIntent = Intent(DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY)
                    subIntent.putExtra(NEWLY_DOWNLOADED_FILE, databaseValues.getAsString("file_name"))
                    subIntent.putExtra("uri", downloadedBookReferredToByUri)
                    sendBroadcast(subIntent)
                }
            }
        }

        /**
         * Returns false only when the update throws IllegalArgumentException.
         */
        private fun resetDbBookValues(databaseValues: ContentValues,
                                      downloadedBookReferredToByUri: Uri): Boolean {
            val recordToModifyUri = downloadedBookReferredToByUri
            try {
                // Only an IllegalArgumentException counts as failure. Other exceptions propagate
                // to the receiver.
                LibraryDatabaseRoutines.updateDatabaseRecord(recordToModifyUri, databaseValues, null, null, contentResolver)
                return true
            } catch (ex: IllegalArgumentException) {
                Log.w(TAG, "Caught an IllegalArgumentException.", ex)
                return false
            }
        }

        /**
         * if mimetypeNewBook == "application/zip", where a bookfile has been split in
         * several parts and zipped together, concatenate the parts in the order they appear in the archive.
         * Return empty string if unsuccessful. Otherwise the concatenated file name is returned.
         */
        private fun unzipAndConcatenate(parcelFileDescriptor: ParcelFileDescriptor,
                                        bookRecord: ContentValues,
                                        storageUtil: StorageUtil
        ): String {
            val filenameWithExtension = bookRecord.getAsString("file_name")
            val dc_identifier = bookRecord.getAsString("dc_identifier")

            // Flag this library record file as being in the process of being saved
            LibraryDatabaseRoutines.setDownloadStatus(filenameWithExtension, ArkSettingsKeys.DOWNLOAD_STATUS_UNZIPPING, this@DownloadsFollowerService)

            // The output name comes from dc_identifier, not from file_name. Every zip download is
            // therefore stored with the ".mp3" ending.
            val concatenatedFileFullPath = "${storageUtil.getBookStorageFolder()}/$dc_identifier$FILE_ENDING_MP3"

            // Unzipping should occur here
            try {
                // The stream is buffered in 8192-byte blocks. Closing the zip stream also closes
                // the descriptor.
                ZipInputStream(BufferedInputStream(
                    ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor),8192)
                ).use { zis ->
                    val concatenatedFile = FileOutputStream(File(
                        concatenatedFileFullPath))
                    concatenatedFile.use { cf ->
                        while (true) {
                            // Every entry is read fully into memory and appended in archive order
                            // with nothing between parts, so part order inside the zip decides the
                            // order in the output file.
                            val nextZipEntry = zis.nextEntry ?: break
                            val zipEntryData = zis.readBytes()
                            cf.write(zipEntryData)
                        }
                    }
                }
                // Update filename in book data and let the program later use this as the new file reference.
                bookRecord.put("file_name", concatenatedFileFullPath)
                bookRecord.put("dc_format", ArkSettingsKeys.RMMimeTypes.MP3.toString())
                // On success the record's file_name now holds the full path, and the same path is
                // returned. An empty string is returned only on an I/O failure.
                return concatenatedFileFullPath
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "Suddenly, our zip file is gone ($parcelFileDescriptor)!", e)
            } catch (e: IOException) {
                Log.e(TAG, "Error reading zip file from parcelFileDescriptor $parcelFileDescriptor", e)
            }
            return ""
        }
    }

    /**
     * This state belongs to the process, not to one service instance, so it outlives the service
     * being stopped and recreated.
     */
    companion object {
        /**
         * Notifies listeners about a download being processed/unzipped
         */
        const val DOWNLOADER_UNZIPPING = "downloader_unzipping"

        /**
         * Notifies listeners that a download has finished unsuccessfully
         */
        const val DOWNLOAD_COMPLETELY_FINISHED_ERRONEOUSLY = "download_completely_finished_erroneously"
        /**
         * The value under this key is a String path or name.
         */
        const val NEWLY_DOWNLOADED_FILE = "newly_downloaded_file"
        /**
         * This key carries DownloadManager's COLUMN_REASON value.
         */
        const val NEWLY_DOWNLOADED_FILE_HTTP_STATUS = "newly_downloaded_file_http_status"

        /**
         * If you want this service to remove a download that is underway then this is the string you
         * should send as an intent verb.
         * Note: Requires the unwanted book's uri as extra
         */
        const val REMOVAL_REQUEST = "no.quarivik.ebok.downloads.removal_request"
        private const val TAG = "ARK.[DownloadsFollower]"

        /**
         * Notifies (if someone listens) that a download has finished successfully.
         */
        const val DOWNLOAD_COMPLETELY_FINISHED_SUCCESSFULLY = "download_completely_finished_successfully"
        private const val FILE_ENDING_MP3 = ".mp3"

        /**
         * Notifies (if someone listens) about download progress updates.
         * Carries extras for "_id", "bytes_so_far" and "total_size" (both in bytes), "uri" (Uri for the
         * library record for the book in question) and, if known, "local_uri".
         */
        const val DOWNLOAD_PROGRESS_REPORT = "no.quarivik.ebok.download_progress_report"
        /**
         * Kept in the companion, so it is shared by every instance of the service in the process.
         * It is set under the lock in launchProgressTracker and cleared by the tracker thread when
         * it exits.
         */
        private var progressTrackerRunning = false
        const val DOWNLOADS_FOLLOWER_SERVICE_NOTIFICATION_ID = 2019

        /**
         * Registry of potentially under way downloads.
         * Key: downloadID
         * Value: bookUri
         */
        private val downloadIDs = ConcurrentHashMap<Long, Uri>()
        /**
         * The registry starts with room for one notifier and grows as downloads are added.
         */
        private val notifiers = LongSparseArray<DownloadFileNotifiable>(1)

        /**
         * A repeated download ID replaces both the uri and the notifier. If the tracker has
         * already exited because the registry was empty, the new ID is only polled after
         * onStartCommand runs again.
         */
        fun registerDownload(downloadID: Long, bookUri: Uri, notifier: DownloadFileNotifiable) {
            downloadIDs[downloadID] = bookUri
            notifiers.put(downloadID, notifier)
        }
    }
}

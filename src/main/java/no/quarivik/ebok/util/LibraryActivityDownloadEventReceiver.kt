package no.quarivik.ebok.util

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.adobe.reader.ReaderApp
import com.adobe.reader.ReaderMainActivity

import java.text.NumberFormat

import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.customGuiComponents.TextProgressBar

/**
 * Updates the download progress bars of readerMainActivity, keyed by the book URI carried in each
 * intent.
 */
class LibraryActivityDownloadEventReceiver constructor(private val readerMainActivity: ReaderMainActivity) :
		BroadcastReceiver() {

	/**
	 * -1 never matches a real count, so the first non-zero report always refreshes the bar.
	 */
	private var lastRegisteredNoOfBytesDownloaded = -1

	private val formatter: NumberFormat = NumberFormat.getNumberInstance().apply {
		maximumFractionDigits = 0
		isParseIntegerOnly = true
	}


	@Synchronized
	override fun onReceive(context: Context, intent: Intent?) {
		val bookUri = intent?.extras?.get(ArkSettingsKeys.URI)
		if (intent == null || bookUri == null || bookUri !is Uri) {
			HLog.v(TAG, "HEY, THIS PROBABLY NEVER HAPPENED! (No book URI)")
			return
		}
		val bar = readerMainActivity.currentDownloads[bookUri] as TextProgressBar? // Objects by reference

		if ("no.quarivik.ebok.download_progress_report" == intent.action) {
			val totalFileSize = intent.getIntExtra("total_size", -1)
			val noOfBytesDownloadedSoFar = intent.getIntExtra("bytes_so_far", -1)

			// Check for possible disk space issue
			val externalStorageDir = Environment.getExternalStorageDirectory()
			val availableDiskSpace = externalStorageDir.usableSpace
			// Remaining bytes are compared with usable space: 500 total and 200 received need 300
			// more, and with less free space the download is removed.
			if (totalFileSize - noOfBytesDownloadedSoFar > availableDiskSpace) {
				// FIRST, mark the progress as indeterminate
				if (bar != null) {
					bar.isIndeterminate = true
				}
// NEXT, REMOVE THE DOWNLOAD IN A SEPARATE THREAD AND DISPLAY A WARNING DIALOG BOX
				val _id = intent.getLongExtra("_id", -1)
				// Without an ID nothing is removed and no dialog appears, but the return below
				// still ends this report.
				if (_id != -1L) {
					// remove() runs off the main thread, and the dialog is then posted back to the
					// UI thread.
					ArkLeserApplication.cachedThreadPool.submit {
						val downloadManager = readerMainActivity
								.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
						downloadManager.remove(_id)
						ReaderApp.runOnUiThread {
							AlertDialog.Builder(readerMainActivity)
									.setTitle(R.string.app_name)
									.setMessage(R.string.not_enough_free_space)
									.setPositiveButton(android.R.string.ok) { _, _ ->
										run {
											val bookid = LibraryDatabaseRoutines.extractRefId(bookUri)
											if (bookid != -1L) {
												// Resetting to AVAILABLE lets the book be downloaded
												// again after the cancelled attempt.
												ArkLeserApplication.cachedThreadPool.submit { LibraryDatabaseRoutines.setDownloadStatus(bookid, ArkSettingsKeys.DOWNLOAD_STATUS_AVAILABLE, context) }
											}
										}
									}
									.setIcon(R.drawable.ark_logo_small)
									.show()
						}
					}
				}
				return  // ... and we do not want to do any further TextProgressBar processing in this case...
			}
			if (noOfBytesDownloadedSoFar == 0) {
				if (bar != null) {
					bar.isIndeterminate = true
				}
			} else {
				if (noOfBytesDownloadedSoFar != lastRegisteredNoOfBytesDownloaded) {
					// Only update the progress bar when the byte count has changed
					lastRegisteredNoOfBytesDownloaded = noOfBytesDownloadedSoFar

					// Converting to Float first avoids Int overflow of 100 * bytes above
					// 21,474,836 bytes and avoids integer truncation; 1,250,000 of 5,000,000 gives
					// "25 %".
					val percentage = 100 * noOfBytesDownloadedSoFar.toFloat() / totalFileSize
					val progressStr = "${formatter.format(percentage)} %"
					if (bar != null) {
						bar.isIndeterminate = false
						bar.text = progressStr
						bar.max = totalFileSize
						bar.progress = noOfBytesDownloadedSoFar
					}
				}
			}
		} else {
			when (intent.action) {
				"download_completely_finished_successfully" -> {
					// We give it a new timestamp (so that the user will see newly downloaded books inserted in the top of the chain (as a sort of confirmation the book has arrived))
					val values = ContentValues()
					values.put("date_last_read", System.currentTimeMillis())
					try { // The update may throw an IllegalArgumentException, e.g. on an empty database
						context.contentResolver.update(bookUri, values, null, null)
						readerMainActivity.reloadLibraryViewModel()
						// The tab switch and scroll happen only when no other download is still
						// listed.
						if (readerMainActivity.currentDownloads.isEmpty()) {
							readerMainActivity.switchTabToTypeOfBooks(bookUri)
// Focus back to the leftmost button
							readerMainActivity.scrollTopRowToLeftmostPositionToFocusElement0()
						}
						readerMainActivity.scanDocumentDirectoryAsync()
					} catch (iex: IllegalArgumentException) {
						Log.w(TAG, iex.localizedMessage, iex)
					}
				}
				"download_completely_finished_erroneously" -> {
					// Only a 404 status shows an error box; every other failure just sets the bar
					// indeterminate.
					if (intent.getIntExtra("newly_downloaded_file_http_status", -1) == 404) {
						readerMainActivity.runOnUiThread {
							val errorString = context.getString(R.string.download_didnt_succeed_404)
							readerMainActivity.showErrorBox(errorString)
						}
					}
					if (bar != null) {
						bar.isIndeterminate = true
					}
				}
				"downloader_unzipping" -> if (bar != null) {
					bar.isIndeterminate = true
				}
				else -> HLog[TAG]
			}
		}
	}

	companion object {

		private const val TAG = "ARK.[Libdwnldevtrecvr]"
	}
}

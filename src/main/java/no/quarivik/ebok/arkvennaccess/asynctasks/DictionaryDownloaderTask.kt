/*
 * Looks up a word on a background thread of the shared pool and hands the server's answer to the
 * given notifier on the UI thread.
 */
package no.quarivik.ebok.arkvennaccess.asynctasks

import android.content.Context
import com.adobe.reader.ReaderApp
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.DownloadDictionaryNotifiable
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.util.HLog

class DictionaryDownloaderTask {
    companion object {
        const val TAG = "ARK.[DicDownloaderTask]"
    }

    fun lookup(word: String, language: String, serverAccess: ServerAccess, notifier: DownloadDictionaryNotifiable, context: Context) {

        ArkLeserApplication.cachedThreadPool.execute {
            HLog.v(TAG, "About to lookup. word: '$word', language: '$language', serverAccess: $serverAccess")
            val dictionaryLookup = serverAccess.getDictionaryLookup(word, language, context)
            // A null result is passed on as an empty string, and success is reported only for
            // non-empty text, so both null and empty count as failure.
            ReaderApp.runOnUiThread { notifier.downloadCompleted((dictionaryLookup ?: "").isNotEmpty(), dictionaryLookup ?: "") }
        }
    }
}

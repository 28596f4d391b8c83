/*
 * Fetches the user's JSON feed synchronously through ServerAccess and hands out its parts. ARKID
 * is saved to preferences, the opds array goes to OpdsHandler, and recommendations go to a
 * ReaderMainActivity. All UI work and every notifier call are posted with runOnUiThread, so
 * download can run on a worker thread. The notifier receives false for null content or a JSON
 * error, and true otherwise.
 */
package no.quarivik.ebok.arkvennaccess.asynctasks

import android.app.Activity
import android.content.Context
import android.util.Log
import com.adobe.reader.ReaderMainActivity
import no.quarivik.ebok.DownloadOpdsNotifiable
import no.quarivik.ebok.arkvennaccess.OpdsHandler
import no.quarivik.ebok.arkvennaccess.ServerAccess
import no.quarivik.ebok.util.HLog
import org.json.JSONException
import org.json.JSONObject

class UserFeedDownloader {

    fun download(
        activity: Activity,
        mServerAccess: ServerAccess,
        mOpdsHandler: OpdsHandler,
        mNotifier: DownloadOpdsNotifiable,
        downloadPart: String
    ) {
        val jsonContent = mServerAccess.getUserFeed(activity, downloadPart)

        if (jsonContent == null) {
            activity.runOnUiThread {
                HLog.v(TAG, "User feed downloader got a null buffer ...")
                HLog.v(TAG, "handing execution over to the notifier")
                mNotifier.downloadCompleted(false)
            }
            return
        }

        try {
            val feed = JSONObject(jsonContent)
            // If ARKID is absent, the id already stored is left unchanged.
            if (feed.has("ARKID")) {
                val pref = activity.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putString("pref_users_ark_id", feed.optString("ARKID"))
                editor.apply()
            }

            if (feed.has("opds")) {
                // If "opds" is present but not an array, getJSONArray throws and the download is
                // reported as failed.
                mOpdsHandler.processOpdsFeed(feed.getJSONArray("opds"))
            }

            // optJSONArray yields null when the value is not an array, and that null is passed on
            // as it is.
            if (activity is ReaderMainActivity && feed.has("recommendations")) {
                val recommendations = feed.optJSONArray("recommendations")

                activity.runOnUiThread {
                    activity.insertNewRecommendations(recommendations)
                }
            }

            // This is posted after the recommendations runnable, so on the UI queue it runs after
            // the insert.
            activity.runOnUiThread { mNotifier.downloadCompleted(true) }
        } catch (e: JSONException) {
            // A parse failure here may come after the ARKID has already been saved.
            Log.v(TAG, "How chocking! We have an exception here!", e)
            activity.runOnUiThread { mNotifier.downloadCompleted(false) }
        }

    }

    companion object {

        const val TAG = "ARK.[UrlFeedDownloader]"
    }

}

/*
 * Buffers four kinds of server updates that could not be sent: click-exposure updates as one flat
 * JSON array, book access events and reading positions as lists per key, and annotations with one
 * entry per uid. Each add method runs under the object's lock and, when it stores something,
 * schedules a NetworkChecker periodic job through WorkManager. sendAllUnsent runs on the
 * application's thread pool. It cancels that job, then takes and empties each queue under the
 * lock, and sends the entries through the application's serverAccess outside the lock. This code
 * does not put entries back itself; failures it sees are only logged.
 */
package no.quarivik.ebok.arkvennaccess

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.NetworkChecker
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * In-memory queues of updates waiting to be sent. Every add schedules NetworkChecker, and
 * sendAllUnsent cancels it and then drains all four queues. Nothing survives process death.
 */
object UnsentServerMessagesCache {
    const val TAG = "ARK.[UnsentCache]"

    /**
     * Holds the individual update objects taken from the "updates" array of each addECUpdate
     * argument, in arrival order.
     */
    private var unsentECUpdates = JSONArray()
    @Synchronized
    @JvmStatic
    private fun getUnsentECUpdatesAndReset(): JSONArray {
        val unsentECUpdates = unsentECUpdates
        this.unsentECUpdates = JSONArray()
        return unsentECUpdates
    }
    @Synchronized
    @JvmStatic
    fun addECUpdate(json: JSONObject, context: Context) {
        // A missing or non-array "updates" yields an empty array: nothing is queued, but the
        // checker is still scheduled. Example: {"updates":[a,b]} appends a, then b.
        val jsonArray: JSONArray = json.nonNullOptJSONArray("updates")
        for (o in jsonArray) {
            unsentECUpdates.put(o)
        }
        startNetworkChecker(context)
    }

    /**
     * Keyed by isbn; each list keeps every event in arrival order, and the map keeps isbns in
     * first-insertion order.
     */
    private var unsentBookAccessUpdates: MutableMap<String, ArrayList<UpdateAndTimePair<List<String>>>> =
        LinkedHashMap()

    @Synchronized
    @JvmStatic
    private fun getUnsentBookAccessUpdatesAndReset(): Map<String, ArrayList<UpdateAndTimePair<List<String>>>> {
        // The copy holds the same list objects; clearing the map detaches them, so later adds
        // start new lists.
        val unsentBookAccessUpdatesCopy = unsentBookAccessUpdates.toMap()
        unsentBookAccessUpdates.clear()
        return unsentBookAccessUpdatesCopy
    }

    @Synchronized
    @JvmStatic
    fun addBookAccessUpdate(
        isbn: String?,
        eventTags: List<String>,
        time: Long,
        context: Context
    ) {
        if (isbn == null) {
            Log.e(TAG, "Null value for isbn, will not add open/close update to cache")
            return
        }
        // Only 13-character values are accepted; a 10-character isbn is dropped without scheduling
        // the checker.
        if (isbn.length != 13) {
            HLog.v(TAG,"Strange isbn $isbn will not schedule open/close update")
            return
        }
        val combinedUpdate = UpdateAndTimePair(eventTags, time)
        // if there already are some book updates in the queue, make sure we don't cancel them when adding new value to the cache
        var previousBookUpdateEntry: ArrayList<UpdateAndTimePair<List<String>>>? = unsentBookAccessUpdates[isbn]
        if (previousBookUpdateEntry == null) {
            previousBookUpdateEntry = ArrayList()
        }
        previousBookUpdateEntry.add(combinedUpdate)
        unsentBookAccessUpdates[isbn] = previousBookUpdateEntry
        startNetworkChecker(context)
    }

    /**
     * Keyed by book ID; every position payload is kept, not only the newest.
     */
    private var unsentBookPositions: MutableMap<String, ArrayList<JSONObject>> =
        LinkedHashMap()

    @Synchronized
    private fun getUnsentBookPositionsAndReset(): Map<String, ArrayList<JSONObject>> {
        val unsentBookPositionsCopy = unsentBookPositions.toMap()
        unsentBookPositions.clear()
        return unsentBookPositionsCopy
    }

    @Synchronized
    fun addUnsentBookPosition(bookID: String, payload: JSONObject, context: Context) {
        var previousPositions: ArrayList<JSONObject>? = unsentBookPositions[bookID]
        if (previousPositions == null) {
            previousPositions = ArrayList()
        }
        previousPositions.add(payload)
        unsentBookPositions[bookID] = previousPositions


        startNetworkChecker(context)
        HLog.v(TAG,"UnsentMessagesCache cached $bookID / ${payload.toString(1)}")
    }

    /**
     * Keyed by uid, so adding the same uid twice keeps only the later annotation.
     */
    private var unsentAnnotations: MutableMap<String, JSONObject> =
        LinkedHashMap()

    @Synchronized
    @JvmStatic
    private fun getUnsentAnnotationsAndReset(): Map<String, JSONObject> {
        // Unlike the two map-copying getters, this one hands out the old map itself and installs a
        // new one.
        val unsentAnnotations = unsentAnnotations
        this.unsentAnnotations = LinkedHashMap()
        HLog.v(TAG,"Unsent annotations new length ${this.unsentAnnotations.size}, returning ${unsentAnnotations.size}")
        return unsentAnnotations
    }

    @Synchronized
    @JvmStatic
    fun addUnsentAnnotation(annotation: JSONObject, context: Context) {
        // optString gives "" for a missing uid, and such an annotation is neither stored nor
        // schedules the checker.
        val uid = annotation.optString("uid")
        if (uid.isNotEmpty()) {
            HLog.v(TAG,"Adding annotation $uid to unsent cache")
            unsentAnnotations[uid] = annotation
            startNetworkChecker(context)
        }
    }

    /**
     * Returns at once; sending happens on ArkLeserApplication.cachedThreadPool in the order
     * click-exposure updates, book access, positions, annotations.
     */
    fun sendAllUnsent(context: Context) {
        ArkLeserApplication.cachedThreadPool.execute {
            run {
                // Cancelled before sending, so that a send that fails again (and is queued again)
                // schedules the checker anew.
                cancelNetworkChecker(context)
                val unsentECUpdatesCache = getUnsentECUpdatesAndReset()
                // This combined update is sent even when the queue was empty, with an empty
                // "updates" array.
                val combinedJSON = JSONObject()
                try {
                    combinedJSON.put("info", "Postponed updates")
                    combinedJSON.put("updates", unsentECUpdatesCache)
                    (context.applicationContext as ArkLeserApplication)
                        .serverAccess
                        .sendClickExposeSannsynUpdate(combinedJSON, context)
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "Problem sending off an update to the server.",
                        e
                    )
                }
                val unsentBookAccessUpdatesCache = getUnsentBookAccessUpdatesAndReset()
                HLog.v(TAG, "Going to send ${unsentBookAccessUpdatesCache.size} book access updates")
                // Each queued event is sent as its own call with the time it was recorded, not the
                // time of sending.
                for ((isbn, updateList) in unsentBookAccessUpdatesCache) {
                    for (combined in updateList) {
                        (context.applicationContext as ArkLeserApplication)
                            .serverAccess
                            .sendBookAccessSannsynUpdate(
                                isbn,
                                combined.update,
                                combined.time,
                                context
                            )
                    }
                }
                val unsentBookPositionsCache = getUnsentBookPositionsAndReset()
                HLog.v(TAG, "Going to send ${unsentBookPositionsCache.size} book position updates")
                for ((bookID, value) in unsentBookPositionsCache) {
                    val arrayList = value
                    for (obj in arrayList) {
                        try {
                            val list = ArrayList<String>()
                            // Each element of "event" becomes a string; a missing "event" gives an
                            // empty list.
                            for (ev in obj.nonNullOptJSONArray("event")) {
                                try {
                                    list.add(ev.toString())
                                } catch (e: JSONException) {
                                    HLog.v(TAG, "JSONException Occurred").also { e.printStackTrace() }
                                }
                            }
                            // Defaults to "" when the payload has no isbn.
                            val isbn = obj.optString("isbn")

                            // getString, getInt, getDouble and getLong throw JSONException when a
                            // field is missing or of the wrong kind, so that payload is skipped
                            // through the catch below.
                            val bookPos = BookPosition(
                                obj.getString("bookId"),
                                obj.getString("mark"),
                                obj.getInt("progress"),
                                obj.getDouble("current_page"),
                                obj.getInt("pagecount"),
                                obj.getLong("updated"))
                            // A false result is only logged; the payload is not re-queued here.
                            if (!(context.applicationContext as ArkLeserApplication)
                                    .serverAccess
                                    .setLastReadPosition(bookID, bookPos,  list, isbn,context)
                            ) {
                                Log.w(
                                    TAG,
                                    "Update wasn't OK: $bookID / $value"
                                )
                            }
                        } catch (e: JSONException) {
                            Log.w(
                                TAG,
                                "Couldn't update book position to server: $obj",
                                e
                            )
                        }
                    }
                }
                val unsentAnnotationsCache = getUnsentAnnotationsAndReset()

                HLog.v(TAG,"UnsentCache's Messages before sending out annotations: ${unsentAnnotationsCache.size} annotations")
                // Sent in the map's insertion order, one call per uid.
                for (json in unsentAnnotationsCache.values) {
                    val ok = (context.applicationContext as ArkLeserApplication).serverAccess
                        .sendAnnotationForBook(json, context)
                    if (!ok) {
                        HLog.v(TAG, "Strange: Got unsent annotation from us...").also { }
                    }
                }
            }
        }
    }

    /**
     * Unique work named TAG with REPLACE keeps at most one checker: each call cancels the pending
     * one and restarts its one-minute initial delay. The exponential backoff starting at 10
     * seconds applies when the worker asks to retry.
     */
    private fun startNetworkChecker(context: Context) {
        HLog.v(TAG,"Creating new instance of network checker")
        val networkChecker = PeriodicWorkRequest.Builder(
            NetworkChecker::class.java, 5, TimeUnit.MINUTES
        )
            .addTag(TAG)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10, TimeUnit.SECONDS
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TAG,
            ExistingPeriodicWorkPolicy.REPLACE,
            networkChecker
        )
    }


    /**
     * Cancels the unique work by name, so it stops whichever checker the last startNetworkChecker
     * call enqueued.
     */
    private fun cancelNetworkChecker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(TAG)
        HLog.v(TAG, "Network Checker stopped")
    }
}

/**
 * Returns an empty array when the key is absent or its value is not an array, so callers can loop
 * without null checks.
 */
fun JSONObject.nonNullOptJSONArray(name: String): JSONArray{
    return optJSONArray(name) ?: JSONArray()
}

/**
 * Lets for-in loops walk a JSONArray; the index range is fixed from length() when the iterator is
 * created, and each element is fetched with get as the loop reaches it.
 */
operator fun JSONArray.iterator(): Iterator<Any> = (0 until length()).asSequence().map { get(it) }.iterator()

/*
 * Models an annotation record and converts it to and from JSON objects keyed by snake_case names.
 * toJSON writes each field, nests the two timestamps as objects holding "$date", and places the
 * cloud URL under _links.self.href. It leaves these nested parts out when they are unset. fromJSON
 * reads each key in its own try block, so a missing or mistyped key only logs a warning and keeps
 * that field's default. fromJSONList unwraps an object whose "annotations" array holds such
 * objects and parses each one through fromJSON.
 */
package com.peldevo.reader

import android.util.Log
import no.quarivik.ebok.util.VectorClock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * Serializable lets instances be passed as serialized objects. id, bookID, userUUID and arkUID are
 * never written by toJSON or read by fromJSON.
 */
class ReaderAnnotation : Serializable {
    var id = 0
    var bookID = 0

    var userUUID: String? = null
    var arkUID: String? = null

    var appID: String? = null
    var appName: String? = null
    /**
     * -1 marks unset: toJSON skips the nested "modified" object for -1, and fromJSON keeps -1 when
     * the key cannot be read.
     */
    var modified: Long = -1
    var dateModified: Long = -1
    var uuid: String? = null
    /**
     * toJSON dereferences this with !!, so it must be set before serializing. fromJSON leaves it
     * null when "vclock" is absent or not an object.
     */
    var vclock: VectorClock? = null
    var deviceID: String? = null
    var deviceName: String? = null
    var notes: String? = null
    /**
     * Stays 0.0 when parsing fails, and toJSON always writes it, so an absent page number comes
     * back as 0.0.
     */
    var startPageNumber: Double = 0.0
    var startLocation: String? = null
    var color: String? = null
    var endLocation: String? = null
    var selectedText: String? = null
    var isDeleted: Boolean = false
    var bookUUID: String? = null
    var annotationType: String? = null
    /**
     * Held flat here but carried in JSON nested as _links.self.href.
     */
    var cloudURL: String? = null

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val root = JSONObject()
        root.put(APP_ID, appID)
        root.put(APP_NAME, appName)

        // Example: modified = 1700 gives "modified": {"$date": 1700}, while -1 writes no
        // "modified" key at all.
        if (modified != -1L) {
            val modified = JSONObject()
            modified.put(DATE, this.modified)
            root.put(MODIFIED, modified)
        }

        if (dateModified != -1L) {
            val modified = JSONObject()
            modified.put(DATE, this.dateModified)
            root.put(DATE_MODIFIED, modified)
        }

        // org.json's put with a null value removes the key, so null string fields are left out of
        // the output instead of being written as JSON null.
        root.put(UUID, uuid)
        root.put(VCLOCK, vclock!!.toJSON())
        root.put(DEVICE_ID, deviceID)
        root.put(DEVICE_NAME, deviceName)
        root.put(NOTES, notes)
        // org.json rejects NaN and infinite doubles with JSONException, one reason this method
        // declares that exception.
        root.put(START_PAGE_NUMBER, startPageNumber)
        root.put(START_LOCATION, startLocation)
        root.put(COLOR, color)
        root.put(END_LOCATION, endLocation)
        root.put(SELECTED_TEXT, selectedText)
        root.put(DELETED, isDeleted)
        root.put(BOOK_UUID, bookUUID)
        root.put(ANNOTATION_TYPE, annotationType)

        // A null or empty URL omits _links entirely, so parsing the result back leaves cloudURL
        // null.
        if (cloudURL != null && !cloudURL!!.isEmpty()) {
            val self = JSONObject()
            self.put(HREF, cloudURL)
            val links = JSONObject()
            links.put(SELF, self)
            root.put(LINKS, links)
        }

        return root
    }

    companion object {
        private const val TAG = "[DL Annotation]"

        /**
         * The dollar sign is escaped, so the key is literally "$date", the nested field that holds
         * each timestamp value.
         */
        const val DATE = "\$date"

        // Annotation keys
        const val APP_ID = "app_id"
        const val APP_NAME = "app_name"
        const val MODIFIED = "modified"
        const val DATE_MODIFIED = "date_modified"
        const val UUID = "uuid"
        const val VCLOCK = "vclock"
        const val DEVICE_ID = "device_id"
        const val DEVICE_NAME = "device_name"
        const val NOTES = "notes"
        const val START_PAGE_NUMBER = "start_page_number"
        const val START_LOCATION = "start_location"
        const val COLOR = "color"
        const val END_LOCATION = "end_location"
        const val SELECTED_TEXT = "selected_text"
        const val DELETED = "deleted"
        const val BOOK_UUID = "book_uuid"
        const val ANNOTATION_TYPE = "annotation_type"
        const val LINKS = "_links"
        const val SELF = "self"
        const val HREF = "href"
        const val CLOUD_URL = "cloud_url"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(jsonString: String): ReaderAnnotation {
            // Malformed text throws JSONException here, unlike field-level problems, which the
            // overload only logs.
            return fromJSON(JSONObject(jsonString))
        }

        @JvmStatic
        fun fromJSON(jsonObject: JSONObject): ReaderAnnotation {
            // Starts from the defaults; each field below is parsed independently, so one failure
            // never stops the others.
            val annotation = ReaderAnnotation()

            try {
                annotation.appID = jsonObject.getString(APP_ID)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"app_id\"", ex)
            }

            try {
                annotation.appName = jsonObject.getString(APP_NAME)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"app_name\"", ex)
            }

            try {
                // Requires "modified" to be an object with a numeric "$date"; a bare number fails
                // and leaves -1.
                annotation.modified = jsonObject.getJSONObject(MODIFIED).getLong(DATE)
            } catch (ex: JSONException) {
                Log.w(TAG, "RequestToken missing \"modified.\$date\"", ex)
            }

            try {
                annotation.dateModified = jsonObject.getJSONObject(DATE_MODIFIED).getLong(DATE)
            } catch (ex: JSONException) {
                Log.w(TAG, "RequestToken missing \"date_modified.\$date\"", ex)
            }

            try {
                annotation.uuid = jsonObject.getString(UUID)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"uuid\"", ex)
            }

            try {
                // Only JSONException is caught, so any other exception thrown while building the
                // clock propagates to the caller.
                annotation.vclock = VectorClock.fromJSON(jsonObject.getJSONObject(VCLOCK))
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"vclock\"", ex)
            }

            try {
                annotation.deviceID = jsonObject.getString(DEVICE_ID)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"device_id\"", ex)
            }

            try {
                annotation.deviceName = jsonObject.getString(DEVICE_NAME)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"device_name\"", ex)
                Log.w(TAG, String.format("Annotation missing \"%s\"", DEVICE_NAME))
            }

            try {
                annotation.notes = jsonObject.getString(NOTES)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"notes\"", ex)
            }

            try {
                annotation.startPageNumber = jsonObject.getDouble(START_PAGE_NUMBER)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"start_page_number\"", ex)
            }

            try {
                annotation.startLocation = jsonObject.getString(START_LOCATION)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"start_location\"", ex)
            }

            try {
                annotation.color = jsonObject.getString(COLOR)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"color\"", ex)
            }

            try {
                annotation.endLocation = jsonObject.getString(END_LOCATION)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"end_location\"", ex)
            }

            try {
                annotation.selectedText = jsonObject.getString(SELECTED_TEXT)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"selected_text\"", ex)
            }

            try {
                // On failure isDeleted stays false, so a record with no readable "deleted" flag
                // counts as not deleted.
                annotation.isDeleted = jsonObject.getBoolean(DELETED)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"deleted\"", ex)
            }

            try {
                annotation.bookUUID = jsonObject.getString(BOOK_UUID)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"book_uuid\"", ex)
            }

            try {
                annotation.annotationType = jsonObject.getString(ANNOTATION_TYPE)
            } catch (ex: JSONException) {
                Log.w(TAG, "Annotation missing \"annotation_type\"", ex)
            }

            try {
                // A missing level anywhere in the _links.self.href chain leaves cloudURL null.
                annotation.cloudURL = jsonObject.getJSONObject(LINKS).getJSONObject(SELF).getString(HREF)
            } catch (ex: JSONException) {
                Log.w(TAG, "Cloud url missing \"_links.self.href\"", ex)
                Log.w(TAG, String.format("cloud url missing \"%s.%s.%s\"", LINKS, SELF, HREF))
            }

            return annotation
        }

        private const val ANNOTATIONS = "annotations"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSONList(json: String): List<ReaderAnnotation> {
            // Malformed JSON or a missing "annotations" array throws. Only per-entry errors are
            // tolerated.
            val root: JSONObject = JSONObject(json)
            val annotations: JSONArray = root.getJSONArray(ANNOTATIONS)

            val out: MutableList<ReaderAnnotation> = ArrayList()
            val len: Int = annotations.length()
            // Entries that are not JSON objects are logged and skipped, so the list can be shorter
            // than the array. An empty array gives an empty list.
            for (i in 0..<len) {
                try {
                    val entry: JSONObject = annotations.getJSONObject(i)
                    out.add(fromJSON(entry))
                } catch (ex: JSONException) {
                    Log.w(TAG, "Error parsing JSON array; expected ReadingLocation document.", ex)
                }
            }
            return out
        }
    }
}

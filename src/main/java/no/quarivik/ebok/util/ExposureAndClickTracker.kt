package no.quarivik.ebok.util

import android.util.Log

import no.quarivik.ebok.ArkLeserApplication

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Batches click and exposure events, with one JSON object per (what, origin) pair holding every
 * entity ID seen for it, until reportExposures sends and resets them.
 */
class ExposureAndClickTracker {

	private var ceUpdates: MutableList<JSONObject> = ArrayList()

	private fun initiateUpdatesList() {
		ceUpdates = ArrayList()
	}

	@Synchronized
	@Throws(JSONException::class)
	fun addClickExposeEvent(what: String, entityID: String, origin: String) {
		require(!(what != "RECCLICK" && what != "RECEXPOSURE" && what != "BROWSE")) { "'type' argument must be RECCLICK, RECEXPOSURE or BROWSE (not '$what')" }
		ceUpdates.forEach { ceEvent ->

			if (ceEvent.optString("origin") == origin && what == ceEvent.optString("what")) {
				ceEvent.accumulate("entityIDs", entityID) // which 'accumulates' a LIST of entityIDs...
				// Returns from addClickExposeEvent itself, not just the lambda, so the ID joins
				// the first matching object and no new one is created. Duplicate IDs are kept
				// until reporting.
				return
			}
		}
		ceUpdates.add(clickExposeEvent(what, entityID, origin))
	}

	@Throws(JSONException::class)
	private fun clickExposeEvent(what: String, entityID: String, origin: String): JSONObject {
		require(!(what != "RECCLICK" && what != "RECEXPOSURE" && what != "BROWSE")) { "'type' argument must be RECCLICK, RECEXPOSURE or BROWSE (not '$what')" }

		val updateObject = JSONObject()
		updateObject.put("what", what)
		updateObject.put("origin", origin)
		val entityIDs = JSONArray()
		entityIDs.put(entityID)
		updateObject.put("entityIDs", entityIDs)
		return updateObject
	}

	@Synchronized
	fun reportExposures(appContext: ArkLeserApplication) {
		val timestamp = System.currentTimeMillis() //Put a common timestamp in the payload for ALL updates:
		val payload = JSONObject()

		// -------- BUILD JSON MESSAGE PAYLOAD
		try {
			// Seeding an empty array makes accumulate() append every update to it; without it a
			// single update would be stored as a bare object, not an array.
			payload.put("updates", JSONArray())
		} catch (je: JSONException) {
			Log.w(TAG, "We caught an exception when trying to report an exposure", je)
		}
		for (update in ceUpdates) {
			// ("what" is already set...)
			// (And "origin" too...)
			// ("entityID" has been initiated as a JSONArray by the call to 'accumulate'...)
			// SANITIZE entityIDs - SO WE CAN REALLY USE IT AS A SET
			try {
				// The HashSet drops duplicate IDs but does not keep order: ["a","b","a"] becomes
				// two entries in any order.
				val sanitizer: MutableSet<String> = HashSet()
				val entityIDsThatRequireSanitization = update.optJSONArray("entityIDs")
				if (entityIDsThatRequireSanitization != null) {
					val idCount = entityIDsThatRequireSanitization.length()
					for (i in 0 until idCount) {
						sanitizer.add(entityIDsThatRequireSanitization.getString(i))
					}
				}
				update.put("entityIDs", JSONArray(sanitizer))
				// --- Finally, replace the old entityIDs array with new and sanitized values
				update.put("time", timestamp) // Adding the common timestamp reference to the update
				payload.accumulate("updates", update)
			} catch (je: JSONException) {
				Log.w(TAG, "We caught an exception when trying to report an exposure", je)
			}
		}

		// -------- POST JSON PAYLOAD TO ARK APP SERVER
		ArkLeserApplication.cachedThreadPool.submit { appContext.serverAccess.sendClickExposeSannsynUpdate(payload, appContext) }

		// A fresh list means later events build new objects instead of accumulating into those
		// already handed to the sender.
		initiateUpdatesList() //finally, as the data now has been handed over for sending to the Ark app server, let's start over with the local store of recent click/expose events
	}

	companion object {

		private const val TAG = "ARK.[ExpClickTracker]"
	}

}

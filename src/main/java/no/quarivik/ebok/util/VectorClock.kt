package no.quarivik.ebok.util

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max

/**
 * Holds one change counter per key. A key absent from the map counts as 0 in every comparison and
 * merge.
 */
class VectorClock {
    private var logicalClocks = HashMap<String, Long>() // Map set id to number of changes

    val isEmpty: Boolean
        get() = logicalClocks.isEmpty()

    fun isEqualToVectorClock(otherClock: VectorClock): Boolean {
        return logicalClocks == otherClock.logicalClocks
    }

    // Returns true if this vector clock has _all_ values less or equal than otherClock
    // and at least one value less than otherClock
    fun precedes(otherClock: VectorClock?): Boolean {
        if (otherClock == null) {
            return false
        }
        val otherLogicalClocks = otherClock.logicalClocks
        val myKeys = logicalClocks.keys
        val theirKeys = otherLogicalClocks.keys
        val allKeys = HashSet<String>()
        allKeys.addAll(myKeys)
        allKeys.addAll(theirKeys)

        var atLeastOneLess = false
        // Equal clocks return false, since no value is less. Example: {a:1} precedes {a:1,b:1},
        // because the missing b reads as 0.
        for (key in allKeys) {
            val myValue = getKey(key, logicalClocks)
            val theirValue = getKey(key, otherLogicalClocks)
            if (myValue < theirValue) {
                atLeastOneLess = true
            } else if (myValue > theirValue) {
                return false
            }
        }
        return atLeastOneLess
    }

    // Returns true if this vector clock has at least one value less than _and_
    // at least one value greater than those of otherClock
    fun isConcurrentWith(otherClock: VectorClock?): Boolean {
        if (otherClock == null) {
            return false
        }
        val otherLogicalClocks = otherClock.logicalClocks
        val myKeys = logicalClocks.keys
        val theirKeys = otherLogicalClocks.keys
        val allKeys = HashSet<String>()
        allKeys.addAll(myKeys)
        allKeys.addAll(theirKeys)

        var isAtLeastOneLess = false
        var isAtLeastOneGreater = false
        // Example: {a:2,b:1} against {a:1,b:3} is concurrent. Against {a:2,b:3} it is not, because
        // no value is greater.
        for (key in allKeys) {
            val myValue = getKey(key, logicalClocks)
            val theirValue = getKey(key, otherLogicalClocks)
            if (myValue < theirValue) {
                isAtLeastOneLess = true
            } else if (myValue > theirValue) {
                isAtLeastOneGreater = true
            }
        }
        return isAtLeastOneLess && isAtLeastOneGreater
    }

    // Marks key with a more recent update
    fun incrementKey(key: String) {
        val value = getKey(key, logicalClocks)
        logicalClocks[key] = value + 1
    }

    // Returns a new vectorclock where each key has the greatest value of itself and the corresponding value in otherClock.
    // Then marks localKey key with a more recent update.
    fun vectorClockByCombiningWith(otherClock: VectorClock, localKey: String): VectorClock {
        val combinedClock = VectorClock()
        val otherLogicalClocks = otherClock.logicalClocks
        val myKeys = logicalClocks.keys
        val theirKeys = otherLogicalClocks.keys
        val allKeys = HashSet<String>()
        allKeys.addAll(myKeys)
        allKeys.addAll(theirKeys)

        // Example: {a:2,b:1} combined with {a:1,b:3} using localKey "a" gives {a:3,b:3}. Both
        // input clocks stay unchanged.
        for (key in allKeys) {
            val myValue = getKey(key, logicalClocks)
            val theirValue = getKey(key, otherLogicalClocks)
            val maxValue = max(myValue, theirValue)
            (combinedClock.logicalClocks)[key] = maxValue
        }

        combinedClock.incrementKey(localKey)
        return combinedClock
    }

    fun toJSON(): JSONObject {
        val returnObject = JSONObject()

        for (key in logicalClocks.keys) {
            // A key that cannot be stored is logged and left out, so the JSON may hold fewer keys
            // than the clock.
            try {
                returnObject.put(key, getKey(key, logicalClocks))
            } catch (e: JSONException) {
                Log.w(TAG, "Error storing key \"$key\" in JSON")
            }

        }
        return returnObject
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes the caller makes to it show
     * up in this clock.
     */
    fun setLogicalClocks(newClocks: HashMap<String, Long>) {
        logicalClocks = newClocks
    }

    private fun getKey(key: String, clocks: Map<String, Long>): Long {
        // Reading a missing key as 0 lets clocks with different key sets be compared key by key.
        return clocks[key] ?: return 0L
    }

    companion object {
        private const val TAG = "[DL VectorClock]"

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(jsonObject: JSONObject): VectorClock {
            val newVectorClock = VectorClock()

            val iter = jsonObject.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // getLong throws JSONException for a value it cannot read as a number, which stops
                // the whole parse.
                newVectorClock.logicalClocks[key] = jsonObject.getLong(key)
            }

            return newVectorClock
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJSON(jsonString: String): VectorClock {
            val jsonObject = JSONObject(jsonString)
            return fromJSON(jsonObject)
        }
    }
}

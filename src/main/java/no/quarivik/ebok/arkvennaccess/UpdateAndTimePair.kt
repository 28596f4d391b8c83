/*
 * Holds a queued update together with the time it was recorded.
 */
package no.quarivik.ebok.arkvennaccess

class UpdateAndTimePair<T>(
    var update: T,
    var time: Long
)

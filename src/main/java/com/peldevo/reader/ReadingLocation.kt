/*
 * Holds a reading position per device and app, with -1 marking unset time and page.
 */
package com.peldevo.reader

data class ReadingLocation(
    var deviceID: String? = null,
    var appID: String? = null,
    var deviceName: String? = null,
    var appName: String? = null,
    var lastReadTime: Long = -1,
    var pageNumber: Double = -1.0,
    var bookmark: String? = null
)

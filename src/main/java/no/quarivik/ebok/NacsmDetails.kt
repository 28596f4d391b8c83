/*
 * Holds the details of one document: its identifier, expiration text, sample flag, title,
 * thumbnail, a preferred MIME type and up to four format-specific URLs plus an optional direct
 * URL. The fields are filled in from outside, and the methods then read them together. The two
 * getters pick one URL: a direct URL first, then the URL matching preferredFormat, then a fixed
 * fallback order. createFilename turns a chosen URL, or else the preferred MIME type, into the
 * identifier plus a file extension.
 */
package no.quarivik.ebok

import android.util.Log
import java.util.Locale

class NacsmDetails {

    companion object {
        private const val TAG: String = "ARK.[NacsmDetails]"
    }

    var documentUrl: String? = null
    var identifier: String? = null
    var expirationString: String? = null
    var isSample: Boolean = false

    var bookTitle: String? = null
    var thumbnailUrl: String? = null

    /**
     * Defaults to an empty string rather than null, but both empty and null skip the preference
     * branches in the URL getters.
     */
    var preferredFormat: String? = ""

    var format303Mp3Url: String? = null
    var format302ZipUrl: String? = null
    var format307AacUrl: String? = null
    var format402StreamUrl: String? = null

    /**
     * A non-empty documentUrl wins over every format URL, whatever preferredFormat says. Example:
     * with documentUrl empty, preferredFormat "audio/m3u", no stream URL and an AAC URL set, the
     * preference check fails and the fallback below returns the AAC URL.
     */
    fun getDocumentUrlFormatAgnostic(): String? {
        if (!documentUrl.isNullOrEmpty())
            return documentUrl

        if (!preferredFormat.isNullOrEmpty()) {
            if (preferredFormat.equals("audio/m3u", ignoreCase = true) && !format402StreamUrl.isNullOrEmpty())
                return format402StreamUrl

            if (preferredFormat.equals("audio/aac", ignoreCase = true) && !format307AacUrl.isNullOrEmpty())
                return format307AacUrl

            if ((preferredFormat.equals("audio/mpeg", ignoreCase = true) || preferredFormat.equals("audio/mpg", ignoreCase = true)) && !format303Mp3Url.isNullOrEmpty())
                return format303Mp3Url
        }

        // Fallback order when there is no preference or the preferred format's URL is empty:
        // stream, AAC, MP3, then zip.
        if (!format402StreamUrl.isNullOrEmpty())
            return format402StreamUrl
        if (!format307AacUrl.isNullOrEmpty())
            return format307AacUrl
        if (!format303Mp3Url.isNullOrEmpty())
            return format303Mp3Url
        if (!format302ZipUrl.isNullOrEmpty())
            return format302ZipUrl

        return null
    }

    /**
     * Ignores documentUrl and the stream URL completely and has no "audio/m3u" branch, so a stream
     * preference falls through to AAC, then MP3, then zip.
     */
    fun getDocumentUrlNotStreaming(): String? {
        if (!preferredFormat.isNullOrEmpty()) {
            if (preferredFormat.equals("audio/aac", ignoreCase = true) && !format307AacUrl.isNullOrEmpty())
                return format307AacUrl

            if ((preferredFormat.equals("audio/mpeg", ignoreCase = true) || preferredFormat.equals("audio/mpg", ignoreCase = true)) && !format303Mp3Url.isNullOrEmpty())
                return format303Mp3Url
        }

        if (!format307AacUrl.isNullOrEmpty())
            return format307AacUrl
        if (!format303Mp3Url.isNullOrEmpty())
            return format303Mp3Url
        if (!format302ZipUrl.isNullOrEmpty())
            return format302ZipUrl

        return null
    }

    override fun toString(): String {
        var toStr = "NACSM details [\n"
        toStr += "\tPreferred document URL: $documentUrl"
        toStr += "\n\tIdentifier: $identifier"
        toStr += "\n\tExpiration: $expirationString"
        toStr += "\n\tSample?: $isSample"
        toStr += "\n\tPreferred format: $preferredFormat"

        toStr += if (format302ZipUrl == null) "" else "\n\tAs zipped MP3 chunks: $format302ZipUrl"
        toStr += if (format303Mp3Url == null) "" else "\n\tAs MP3: $format303Mp3Url"
        toStr += if (format307AacUrl == null) "" else "\n\tAs AAC: $format307AacUrl"
        // Unlike the other format lines, the stream line always appears, with a note when there is
        // no stream URL.
        toStr += if (format402StreamUrl == null) "\n\t(doesn't exist as stream)" else "\n\tAs stream: $format402StreamUrl"
        toStr += "\n]"

        return toStr
    }

    /**
     * The URL is matched by exact equality against the format fields in the order stream, AAC,
     * MP3, zip. If one URL is stored in two fields, the earlier check decides the extension. A
     * null or unmatched URL falls through to the preferredFormat mapping.
     */
    fun createFilename(urlString: String?): String? {
        if (urlString != null) {
            if (urlString == format402StreamUrl)
                return "$identifier.m3u"
            else if (urlString == format307AacUrl)
                return "$identifier.aac"
            else if (urlString == format303Mp3Url)
                return "$identifier.mp3"
            else if (urlString == format302ZipUrl)
                return "$identifier.zip"
        }

        if ("application/epub+zip".equals(preferredFormat, ignoreCase = true))
            return "$identifier.epub"

        if ("application/pdf".equals(preferredFormat, ignoreCase = true))
            return "$identifier.pdf"

        if ("audio/aac".equals(preferredFormat, ignoreCase = true)) {
            // A null result here means documentUrl and all four format URLs are empty.
            val docUrl = getDocumentUrlFormatAgnostic()
            return when {
                docUrl == null -> {
                    Log.e(TAG, "WOW! THE DOCUMENT URL IS A NULL OBJECT!")
                    Log.w(TAG, "We have an NACSM file pointing to no known format. Returning $identifier (with no file ending)")
                    identifier
                }
                // This is a case-insensitive substring test, so a URL such as ".../list.M3U" gives
                // a .m3u name even though the preference is AAC.
                docUrl.toLowerCase(Locale.getDefault()).contains(".m3u") -> "$identifier.m3u"
                else -> "$identifier.aac"
            }
        }

        // "video/mpeg" is mapped to .mp3 as well.
        if ("audio/mpeg".equals(preferredFormat, ignoreCase = true) || "audio/mpg".equals(preferredFormat, ignoreCase = true) || "video/mpeg".equals(preferredFormat, ignoreCase = true))
            return "$identifier.mp3"

        if ("application/zip".equals(preferredFormat, ignoreCase = true))
            return "$identifier.zip"

        if ("video/mp4".equals(preferredFormat, ignoreCase = true))
            return "$identifier.mp4"

        if ("audio/mp4".equals(preferredFormat, ignoreCase = true))
            return "$identifier.m4a"

        if ("audio/m3u".equals(preferredFormat, ignoreCase = true))
            return "$identifier.m3u"

        // Reached for any unmatched preferredFormat, including the empty default, and returns the
        // bare identifier, which may be null.
        Log.w(TAG, "We have an NACSM file pointing to no known format. Returning $identifier (with no file ending)")

        return identifier
    }

    fun existsAsStream(): Boolean = !format402StreamUrl.isNullOrEmpty()

    /**
     * True when at least one of the zip, MP3 or AAC URLs is non-empty. The stream URL and
     * documentUrl are not counted.
     */
    fun existsAsDownloadableFile(): Boolean = !(format302ZipUrl.isNullOrEmpty() && format303Mp3Url.isNullOrEmpty() && format307AacUrl.isNullOrEmpty())

}

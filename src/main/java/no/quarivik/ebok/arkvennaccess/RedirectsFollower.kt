/*
 * Resolves a URL to where it finally points by sending HEAD requests with automatic redirects
 * turned off, recursing on each 301, 302 or 303 with a new follower whose budget is one lower. The
 * Authorization header goes only to hosts whose name lacks "amazon", and is passed to the next hop
 * only when the redirect stays on the same host. A redirect into an "amazon" host ends the chain
 * with the raw Location value.
 */
package no.quarivik.ebok.arkvennaccess

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import no.quarivik.ebok.ArkLeserApplication
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URISyntaxException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale

/**
 * maxRedirects is the number of hops still allowed: with 2, the chain runs 2, 1, 0, and a redirect
 * met at 0 returns that hop's sourceUrl unfollowed.
 */
class RedirectsFollower(private val maxRedirects: Int) {
    @Throws(
        IOException::class, URISyntaxException::class, SocketException::class, SocketTimeoutException::class,
        NoRouteToHostException::class, UnknownHostException::class, FileNotFoundException::class
    )
    fun followThoseRedirects(sourceUrl: String, authToken: String?): String {
        // we follow redirects by hand
        val url = URL(sourceUrl)
        val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
        conn.requestMethod = "HEAD"
        // Redirects are followed by hand so the auth header can be chosen for each hop.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 60000
        conn.readTimeout = 60000
        conn.setRequestProperty("Accept-Encoding", "") // don't want any gzip
        conn.setRequestProperty("User-Agent", ArkLeserApplication.USER_AGENT)
        // do not give the auth token to Amazon hosts
        if (authToken != null &&
            !url.host.lowercase(Locale.getDefault()).contains("amazon")) {
            conn.setRequestProperty("Authorization", authToken)
        }
        conn.connect()
        conn.responseCode
        val output: URL = conn.url
        val code = conn.responseCode
        // Other 3xx codes, such as 307 or 308, are not followed, so the current URL is returned.
        return if (code == 302 || code == 301 || code == 303) { // we have a redirect, so handle it
            if (conn.getHeaderField("Location") != null) {
                // prepare to read this link
                if (1 > maxRedirects) {
                    Log.w(TAG, "Can't follow all the redirects for this url (maximum $maxRedirects).")
                    return sourceUrl
                }
                val redirectedURL = conn.getHeaderField("Location")
                val loc = URL(url, redirectedURL)
                // do NOT follow redirects on Amazon
                if (loc.host.lowercase(Locale.getDefault()).contains("amazon")) {
                    conn.disconnect()
                    // This is the Location text as sent, not resolved against url, so it may be
                    // relative.
                    redirectedURL
                } else {
                    // this isn't Amazon, let's follow that redirect
                    val nextUri = url.toURI().resolve(conn.getHeaderField("Location")).toString()
                    conn.disconnect()
                    // The token is kept only when the host stays the same; on a host change it
                    // becomes null for every later hop.
                    RedirectsFollower(maxRedirects - 1).followThoseRedirects(nextUri, if (loc.host.equals(url.host, ignoreCase = true)) authToken else null)
                }
            } else { // we have a redirect code but no Location header, so return the current URL
                conn.disconnect()
                output.toString()
            }
        } else {
            conn.disconnect()
            output.toString()
        }
    }

    companion object {
        private const val TAG = "ARK.[RedirectsFollower]"
    }
}

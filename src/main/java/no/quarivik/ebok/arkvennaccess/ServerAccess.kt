/*
 * Wraps the app's HTTP calls to its book service: login and session handling, reading positions,
 * annotations, notifications, purchases, search, archives, feeds and event updates. Nearly every
 * public call refuses the main thread, checks connectivity and usually the session, and sets the
 * shared error state to INDETERMINATE. It then builds a RestClient from the companion's URL
 * builders, signs it under the instance lock and executes it, and the JSON status field settles
 * the final ErrorCode. Callers read lastErrorCode and lastErrorReason afterwards to learn why a
 * null, false or empty result came back. Several senders queue failed payloads in
 * UnsentServerMessagesCache for a later retry.
 */
package no.quarivik.ebok.arkvennaccess

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.adobe.reader.ReaderMainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Paths
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.StringTokenizer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import no.quarivik.ebok.AnnotationsUtility
import no.quarivik.ebok.ArkLeserApplication
import no.quarivik.ebok.R
import no.quarivik.ebok.bookshelves.BookRecord
import no.quarivik.ebok.notifications.NotificationCenter
import no.quarivik.ebok.util.HLog
import no.quarivik.ebok.util.LibraryDatabaseRoutines
import no.quarivik.ebok.util.StorageUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance holds one login session and one error state, and every method writes to these. So
 * the values read from lastErrorCode belong to whichever call on this instance wrote last. The
 * constructor needs the application object and restores any saved session at once.
 */
class ServerAccess (val context: ArkLeserApplication) {

    /**
     * Null means logged out. loadActiveSession sets it at construction and login sets it. logout
     * and requestPasswordReset clear it, and so does handleStatusError through logout.
     * createAuthHeader changes its request counter in place.
     */
    private var session:UserSession?
    var lastErrorCode: ErrorCode? = ErrorCode.SUCCESS
        private set
    var lastErrorReason: String? = null
        get() {
            // The getter turns a stored empty string into null and writes that back. So
            // setErrorState(code, "") reads back as a null reason, and callers only need a null
            // check.
            if ("" == field) field = null
            return field
        }
        private set

    /**
     * Only tells whether a session object exists locally. The server may still reject it, and
     * handleStatusError detects that from the reply text.
     */
    val isLoggedIn: Boolean
        get() = session != null

    /**
     * INDETERMINATE marks a request in flight or a reply that settled nothing. NO_NETWORK and
     * NO_SESSION are mostly decided locally before any request, though some methods also use
     * NO_SESSION for a failed HTTP code. COMM_ERROR comes from thrown exceptions and a few odd
     * replies. INVALID_RESPONSE covers bad status codes, unparsable JSON and refusals from the
     * server.
     */
    enum class ErrorCode {
        SUCCESS,
        INDETERMINATE,
        NO_NETWORK,
        NO_SESSION,
        COMM_ERROR,
        INVALID_RESPONSE
    }

    /**
     * Restoring the session here makes isLoggedIn true right after construction when a session was
     * saved earlier. The crash and analytics tools are then tagged with the session key, so their
     * reports can be matched to that session.
     */
    init {
        session=null
        loadActiveSession(context) //updates session if possible
        if (null!=session) {
            val curSession = session
            FirebaseCrashlytics.getInstance().setUserId(curSession!!.sessionKey)
            FirebaseCrashlytics.getInstance().setCustomKey("session_id", curSession.sessionKey)
            FirebaseAnalytics.getInstance(context).setUserId(curSession.sessionKey)
        }
    }

    //------------------------------------------------------------------ //
    //        Session management                                          //
    //------------------------------------------------------------------ //
    /**
     * loads the current session form the cache and set the session variable from it.
     * @param context
     */
    private fun loadActiveSession(context: Context): Unit {
        // Reads the same private preferences file that setActiveSession writes. The stored text
        // has the form key:secret:count, so "k1:s1:5" gives a session with key k1, secret s1 and
        // request count 5. An empty value, as written by logout, leaves the session null.
        val sharedPref = context.getSharedPreferences(
            "viewerPreferences", Context.MODE_PRIVATE
        )

        val sessionString = sharedPref.getString(KEY_SESSION_DATA, "")
        if (sessionString!!.isNotEmpty()) {
            // StringTokenizer skips empty fields. A value with fewer than three fields makes
            // nextToken throw NoSuchElementException, and a count that is not a number makes
            // parseLong throw NumberFormatException. Neither is caught here, so both reach the
            // constructor's caller.
            val tok = StringTokenizer(sessionString, ":")
            val key = tok.nextToken()
            val secret = tok.nextToken()
            val req = java.lang.Long.parseLong(tok.nextToken())
            if (key != null && secret != null) {
                session = UserSession(key, secret, req)
            }
        }
    }

    /**
     * saves the current session to the cache if possible
     * @param context
     */
    private fun saveActiveSession(context: Context): Unit {
        // Writes nothing when there is no session, so clearing the stored copy goes through
        // setActiveSession with an empty string instead. The colon join matches the split in
        // loadActiveSession, which only reads the text back as written while neither key nor
        // secret contains a colon.
        if (null!=session) {
            val curSession = session
            val sessionString = curSession!!.sessionKey + ":" +
                    curSession.sessionSecret + ":" +
                    curSession.requestCount
            setActiveSession(sessionString, context)
        }
    }

    /**
     *
     * @param sessionString
     * @param context
     */
    private fun setActiveSession(sessionString: String?, context: Context): Unit {
        // apply() writes the preferences in the background. So within this process the session
        // field in memory, not the preferences, is what the other methods rely on.
        val sharedPref = context.getSharedPreferences(
            "viewerPreferences", Context.MODE_PRIVATE
        )
        val sharedPrefEditor = sharedPref.edit()
        sharedPrefEditor.putString(KEY_SESSION_DATA, sessionString).apply()
    }

    //------------------------------------------------------------------ //
    //        main functions                                              //
    //------------------------------------------------------------------ //
    /**
     * Get token to authorize a device
     * @return a activation Token object
     */
    fun loginAndGetActivationToken(username: String, password: String, context: Context): DeviceActivationToken? {
        // Chains the two calls, so a failed login returns null without a second request. When
        // login succeeds, the token request is signed with the fresh session, whose count moves
        // from 0 to 1 for that call. Afterwards lastErrorCode describes whichever of the two calls
        // ran last.
        val isLoggedOn = login(username, password, context)
        return if (!isLoggedOn) {null}
        else {getDeviceActivationToken(context)}
    }

    /**
     * Logs in with the given credentials and stores the new session.
     * @return true if the login succeeded
     */
    private fun login(username: String, password: String, context: Context): Boolean {
        // On the UI thread this throws IllegalStateException before any state changes. A
        // main-thread caller therefore sees neither a network error nor a changed lastErrorCode.
        stayOffOfTheMainThread("login")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, context.getString(R.string.no_network_access))
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            // Uses the secure prefix, since no session exists yet to sign with. With base B this
            // builds B/secure/2012/04/login.
            val targetUrl = buildUrlForApi12("login", true)
            val client = RestClient(targetUrl!!)
            // Credentials go as HTTP Basic. For username u and password p, the joined text u:p
            // encodes to dTpw, so the header value is "Basic dTpw". NO_WRAP keeps the encoded text
            // on one line, since a line break inside a header value would end the header.
            val auth = "$username:$password"
            val authorization = "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
            // The lock covers the whole exchange here, not just the header. An exception from
            // executeGet is recorded as COMM_ERROR, but the code below still checks responseCode.
            // Any code other than 200 then replaces COMM_ERROR with INVALID_RESPONSE.
            synchronized(this) {
                client.addHeader("Authorization", authorization)
                try {
                    client.executeGet()
                } catch (e: Exception) {
                    Log.w(TAG, "Exception: " + e.message + " " + e.cause)
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }
            }
            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    // The status must equal OK exactly, case included, unlike most calls here,
                    // which ignore case. A fresh session starts at request count 0 and is saved
                    // before any other call can sign a request with it.
                    if (status.compareTo("OK") == 0) {
                        val sessionSecret = reply.getString("session-secret")
                        val sessionKey = reply.getString("session-key")
                        session = UserSession(sessionKey, sessionSecret, 0L)
                        saveActiveSession(context)

                        FirebaseCrashlytics.getInstance().setCustomKey("session_id", session!!.sessionKey)
                        FirebaseAnalytics.getInstance(context).setUserId(session!!.sessionKey)

                        setErrorState(ErrorCode.SUCCESS, "")
                    } else if (status.lowercase(Locale.getDefault()).compareTo("downtime") == 0) {
                        setErrorState(
                            ErrorCode.INDETERMINATE,
                            reply.getString("reason")
                        )
                    } else {
                        // Any other status drops the session in memory only. The copy in the
                        // preferences is left as it was.
                        session = null
                        setErrorState(
                            ErrorCode.INVALID_RESPONSE,
                            reply.getString("reason")
                        )
                        HLog.v(
                            TAG,
                            "Login not OK. Error code INVALID_RESPONSE and reason is given as " + reply.getString("reason")
                        )
                    }
                } catch (e: JSONException) {
                    // A 200 reply missing status, a session field or reason lands here. After a
                    // status other than OK, a missing reason also throws, so the INVALID_RESPONSE
                    // text is then the parser's message rather than the server's reason.
                    HLog.w(TAG, "JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else if (null != client.errorMessage && client.errorMessage == "server_comm_failed_ssl_error") {
                // The client reports handshake trouble through this exact errorMessage text, which
                // is swapped for a localized message the user can read.
                Log.w(TAG, "login error: SSL handshake error ...")
                Log.w(TAG, "login client.getResponseCode(): " + client.responseCode)
                setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.server_comm_failed_ssl_error))
            } else {
                // The generic message is followed by the Feilkode label and the status code. A
                // double exclamation mark marks a failure with no client error text. A single one
                // comes before the code and text joined by a minus sign: code 503 with text busy
                // gives "!503 − busy".
                if(null == client.errorMessage)
                    setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.login_failed_generic_message) + " Feilkode: !!" + client.responseCode)
                else
                    setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.login_failed_generic_message) + " Feilkode: !" + client.responseCode + " \u2212 " + client.errorMessage)
                HLog.d(TAG, "login client.getResponseCode(): " + client.responseCode)
            }
        }
        // The boolean is derived only from lastErrorCode: SUCCESS alone gives true. An
        // INDETERMINATE state, as after downtime, is logged as a warning before returning false.
        if(ErrorCode.SUCCESS!==lastErrorCode) {
            if(ErrorCode.INDETERMINATE===lastErrorCode) HLog.w(TAG, "Indeterminate state in login")
            return false
        }
        return true    }

    /**
     * Makes a log off request to server immediately.
     * @param context The calling context
     */
    fun logout(context: Context): Boolean {
        // Returns true only when the server confirms with status OK. A missing session returns
        // false with NO_SESSION and sends no request. A missing network returns false and leaves
        // the stored session alone.
        stayOffOfTheMainThread("logout")
        if ( !isNetworkAvailable(context) ) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE,"")
            HLog.d(TAG, "LOGGING OUT!")
            // Built without the secure prefix, because the request is signed with the current
            // session through setAuthHeader.
            val targetUrl = buildUrlForApi12("logout",false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
                try {
                    client.executeGet()
                    // The local session is dropped as soon as executeGet returns without throwing,
                    // before the reply is examined. From here on isLoggedIn is false, even if the
                    // server then answers with an error status. The blank ids reset the crash and
                    // analytics tags.
                    setActiveSession("", context)
                    session = null

                    FirebaseCrashlytics.getInstance().setCustomKey("session_id", "")
                    FirebaseAnalytics.getInstance(context).setUserId("")
                } catch (e: Exception) {
                    Log.w(TAG, "Exception: " + e.message)
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }
            }
            if (client.responseCode == 200) {
                val jsonResult = client.response
                HLog.v(TAG, "jsonResult = $jsonResult")
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    // A status other than OK here only changes the reported error, since the local
                    // session is already gone either way.
                    if (status.compareTo("OK") != 0) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    } else {
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else if (null != client.errorMessage && client.errorMessage == "server_comm_failed_ssl_error") {
                Log.w(TAG, "logout error: SSL handshake error ...")
                Log.w(TAG, "logout client.getResponseCode(): " + client.responseCode)
                setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.server_comm_failed_ssl_error))
            } else {
                if(null == client.errorMessage)
                    setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.logout_failed_generic_message) + " Feilkode: !!" + client.responseCode)
                else
                    setErrorState(ErrorCode.INVALID_RESPONSE, context.getString(R.string.logout_failed_generic_message) + " Feilkode: !" + client.responseCode + " \u2212 " + client.errorMessage)
                HLog.d(TAG, "login client.getResponseCode(): " + client.responseCode)
            }
        } else {
            HLog.d(TAG, "Session object was null, so the logout() method had a really easy job.")
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return ErrorCode.SUCCESS === lastErrorCode
    }

    /**
     * Asks the server for a password reset for the given username.
     * @param username The username to have the password reset for.
     * @param context
     * @return
     */
    fun requestPasswordReset(username: String, context: Context): Boolean {
        // Needs no session and uses the secure prefix. The username is URL-encoded, so "a b@c"
        // becomes a+b%40c in the path. If UTF-8 were not supported, the raw name would be used
        // instead.
        stayOffOfTheMainThread("requestPasswordReset")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            var usernameEncoded: String? = null
            try {
                usernameEncoded = URLEncoder.encode(username, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                usernameEncoded = username
            }

            val targetUrl = buildUrlForApi12("reset_password/$usernameEncoded", true)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                try {
                    // The empty payload is set before executePost, so the POST carries a body of
                    // zero length. Once the POST returns without throwing, both the stored and the
                    // in-memory session are cleared, so asking for a reset also logs this device
                    // out locally.
                    client.setPayload("")
                    client.executePost()
                    setActiveSession("", context)
                    session = null
                } catch (e: Exception) {
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }
            }
            // Every code other than 200 maps to the same fixed reason text. Unlike login, there is
            // no separate handling of TLS failures.
            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.compareTo("OK") != 0) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    } else {
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "Response not OK")
            }
        }
        return ErrorCode.SUCCESS === lastErrorCode
    }

    /**
     * Get token to authenticate the new device fpr Adobe Activation
     * @return a activation Token object
     */
    fun getDeviceActivationToken(context: Context): DeviceActivationToken? {
        // Returns a DeviceActivationToken built from the reply's vendor-id and token fields, and
        // only when lastErrorCode ends as SUCCESS. The token is only assigned on that path; any
        // other outcome returns null, with the reason left in the error state.
        var activationToken: DeviceActivationToken? = null
        stayOffOfTheMainThread("getDeviceActivationToken")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")
            //Get request
            val targetUrl = buildUrlForApi12("device_activation_token", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
                try {
                    client.executeGet()
                } catch (e: Exception) {
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }
            }
            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    // The status is compared ignoring case. A reason starting with the
                    // session-missing text makes handleStatusError log out, which sends its own
                    // request before this call returns.
                    if (!status.equals("OK", ignoreCase = true)) {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    } else {
                        val vendorId = reply.getString("vendor-id")
                        val token = reply.getString("token")
                        activationToken = DeviceActivationToken(vendorId, token)
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return if (ErrorCode.SUCCESS === lastErrorCode) activationToken else null
    }

    /**
     *
     * @param bookId
     * @param context
     * @return
     */
    fun getLastReadPosition(bookId: String, context: Context): BookPosition? {
        var bookPosition: BookPosition? = null
        stayOffOfTheMainThread("getLastReadPosition")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")
            var encodedArkId: String? = null
            try {
                // The book id is URL-encoded into the path, so an id containing a slash becomes
                // %2F and stays a single path segment.
                encodedArkId = URLEncoder.encode(bookId, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                Log.w(TAG, "UnsupportedEncodingException: " + e.message)
                encodedArkId = bookId
            }

            val targetUrl = buildUrlForApi12("last_read/$encodedArkId", false)
            val client = RestClient(targetUrl!!)
            // Only the header creation is locked here; the request itself runs outside the lock.
            // Concurrent calls can therefore overlap on the network, while their request counters
            // still advance one at a time.
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message ?: "")
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    // A status other than OK that is not about a missing session counts as "no
                    // stored position". The state becomes SUCCESS with the reason as text, and the
                    // result stays null. Callers therefore tell "no position" from a failure by a
                    // null result paired with SUCCESS.
                    if (!status.equals("OK", ignoreCase = true)) {
                        val reason = reply.getString("reason")
                        if (reason.startsWith("Session does not exist")) handleStatusError(reason, context)
                        else setErrorState(ErrorCode.SUCCESS, reason)
                    } else {
                        val book = reply.getString("book")
                        val position = reply.getString("mark")
                        // Optional numeric fields fall back to -1 when absent or not numeric, so
                        // -1 means unknown to users of BookPosition. book and mark are required
                        // and throw JSONException when missing.
                        val progress = reply.optInt("progress", -1)
                        val updated = reply.optLong("updated", -1)
                        val pageCount = reply.optInt("pagecount", -1)
                        val currentPage = reply.optDouble("current_page", -1.0)
                        bookPosition =
                            BookPosition(book, position, progress, currentPage, pageCount, updated)
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message ?: "")
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return if (ErrorCode.SUCCESS === lastErrorCode) bookPosition else null
    }

    /**
     * Main use is on initial login when collecting the positions for all books existing in the library.
     * @param context
     * @return List of BookPosition objects. Null if something didn't go as planned.
     */
    fun getLastReadPositions(context: Context): List<BookPosition>? {
        // Returns the list only on SUCCESS. An OK reply with an empty bookmarks array gives an
        // empty list, not null.
        var positions: ArrayList<BookPosition>? = null
        stayOffOfTheMainThread("getLastReadPositions")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("last_read", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
                try {
                    client.executeGet()
                } catch (e: Exception) {
                    Log.w(TAG, "Exception: " + e.message)
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (!status.equals("OK", ignoreCase = true)) {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    } else {
                        positions = ArrayList()
                        val bookmarks = reply.getJSONArray("bookmarks")
                        val nrOfBookmarks = bookmarks.length()
                        // All or nothing: a single element missing book or mark throws out of the
                        // loop. The partly filled list is then dropped by the final SUCCESS check,
                        // and the caller gets null.
                        for (ix in 0 until nrOfBookmarks) {
                            val bookmarkRecord = bookmarks.getJSONObject(ix)
                            val book = bookmarkRecord.getString("book")
                            val position = bookmarkRecord.getString("mark")
                            val progress = bookmarkRecord.optInt("progress", -1)
                            val updated = bookmarkRecord.optLong("updated", -1)
                            val pageCount = bookmarkRecord.optInt("pagecount", -1)
                            val currentPage = bookmarkRecord.optDouble("current_page", -1.0)
                            val bp = BookPosition(
                                book, position, progress, currentPage, pageCount, updated
                            )
                            positions.add(bp)
                        }
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(get last read position): JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    Log.w(TAG, "(get last read position): NullPointerException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }
            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return if (ErrorCode.SUCCESS === lastErrorCode) positions else null
    }

    /**
     * Pushes the position of the current book to server.
     * If this fails, the position is cached to be sent later.
     * @param bookId   The ID of the book we're saving for.
     * @param position The current position in the book.
     * @param eventTags List of event names
     * @param isbn ISBN without dashes
     * @param context  The clling activity's context.
     * @return TRUE if server operation was successful. FALSE if something went wrong at either end of the conversation.
     */
    fun setLastReadPosition(bookId: String, position: BookPosition, eventTags: List<String?>?, isbn: String?, context: Context): Boolean {
        stayOffOfTheMainThread("setLastReadPosition")

        // The payload is built before the network and session checks, so the same object can be
        // cached for a retry whatever goes wrong later. time and updated both carry
        // position.updated. isbn is added only when it is not blank, and the event array only when
        // eventTags is not null.
        val payload = JSONObject()
        try {
            payload.put("time", position.updated)
            payload.put("bookId", bookId)
            payload.put("mark", position.mark)
            payload.put("progress", position.progress)
            payload.put("current_page", position.currentPage)
            payload.put("pagecount", position.pageCount)
            payload.put("updated", position.updated)
            if (null!=isbn && isbn.isNotBlank()) payload.put("isbn", isbn)
            if (null!=eventTags) payload.put("event", JSONArray(eventTags))

        } catch (e: JSONException) {
            Log.e(TAG, "Exception when trying to build the payload object: " + e.message)
            // A payload that cannot be built is neither sent nor cached. The method returns false
            // with INDETERMINATE and the exception text as reason.
            setErrorState(ErrorCode.INDETERMINATE, e.message)
            return false
        }

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")
            var encodedArkId: String? = null
            try {
                encodedArkId = URLEncoder.encode(bookId, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                Log.w(TAG, "UnsupportedEncodingException when trying to set last read position: " + e.message)
                e.printStackTrace()
                encodedArkId = bookId
            }

            val targetUrl = buildUrlForApi12("last_read/$encodedArkId", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            client.setPayload(payload.toString())
            client.executePut()
            if (client.responseCode == 200) {
                try {
                    val jsonResult = client.response
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    // Exact OK comparison, case-sensitive.
                    if (status.compareTo("OK") != 0) {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    } else {
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: NullPointerException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        // Every outcome other than SUCCESS caches the payload under the book id, including
        // NO_NETWORK and NO_SESSION, so reading progress made offline is queued rather than lost.
        if (ErrorCode.SUCCESS === lastErrorCode) {
            return true
        } else {
            UnsentServerMessagesCache.addUnsentBookPosition(bookId, payload, context)
        }
        return false
    }

    /**
     * Returns the raw reply body, which is expected to be the dictionary entry itself rather than
     * JSON. The word is URL-encoded and placed after the language, giving
     * dictionary/<language>/<word> under the api prefix.
     */
    fun getDictionaryLookup(word: String, language: String, context: Context): String? {
        stayOffOfTheMainThread("getDictionaryLookup")

        var encodedSearchTerm: String? = null
        try {
            encodedSearchTerm = URLEncoder.encode(word, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            encodedSearchTerm = word
        }

        var reply:String? = null
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("dictionary/$language/$encodedSearchTerm", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                reply = client.response
                if (null==reply) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, "")
                } else {
                    // A status reply means there is no dictionary entry
                    var needsFix = false
                    // Any body that parses as a JSON object with both status and reason counts as
                    // a status reply, never an entry. Even an OK status is overwritten below with
                    // INVALID_RESPONSE and a null result. A body that fails to parse, or lacks
                    // either field, is taken as an entry and returned with SUCCESS.
                    try {
                        val replyJSON = JSONObject(reply)
                        val status = replyJSON.getString("status")
                        val reason = replyJSON.getString("reason")
                        if (status.compareTo("OK") != 0) {
                            handleStatusError(reason, context)
                        } else {
                            setErrorState(ErrorCode.SUCCESS, "")
                        }
                        needsFix = true
                    } catch (e: JSONException) {
                        setErrorState(ErrorCode.SUCCESS, "") //reply was apparently a dictionary entry
                    }

                    if (needsFix) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, "")
                        reply = null
                    }
                }
            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }

        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return if (ErrorCode.SUCCESS === lastErrorCode) reply else null
    }

    /**
     * Shared handling for replies whose status is not OK. A reason beginning with the
     * session-missing text means the server no longer knows the session. logout then runs a full
     * request and clears local state, and NO_SESSION with the server's reason overwrites whatever
     * logout recorded. Any other reason becomes INVALID_RESPONSE.
     */
    private fun handleStatusError(reason: String, context: Context) {
        if (reason.startsWith("Session does not exist")) {
            logout(context)
            setErrorState(ErrorCode.NO_SESSION, reason)
        } else {
            setErrorState(ErrorCode.INVALID_RESPONSE, reason)
        }
    }

    /**
     * Always adds the header, with an empty value when there is no session, so even unsigned
     * requests carry an Authorization header. Callers wrap this in synchronized(this) so the
     * counter steps in createAuthHeader from different threads do not interleave.
     */
    private fun setAuthHeader(client: RestClient, context: Context): Unit {
        var authHeader = createAuthHeader(context)
        if (authHeader == null) authHeader = ""
        client.addHeader(
            "Authorization", authHeader
        )
    }

    /**
     * Each call uses up one request count. The counter is raised and saved before
     * AuthToken.generate reads the session: a count of 4 becomes 5, 5 is saved, and the header is
     * made from the session now holding 5. Saving first means the stored count is never lower than
     * one already handed out. The method is public, so callers outside this class also advance the
     * counter.
     */
    fun createAuthHeader(context: Context): String? {
        return if (session != null) {
            val curSession = session
            curSession!!.requestCount = curSession.requestCount + 1
            saveActiveSession(context)
            AuthToken.generate(curSession)
        } else {
            Log.w(TAG, "Asked for authentication header, but session was null!")
            null
        }
    }

    /**
     * The only place both fields are written. Code and reason are always replaced together, so a
     * reason never outlives the call that set it.
     */
    private fun setErrorState(code: ErrorCode?, reason: String?): Unit {
        this.lastErrorCode = code
        this.lastErrorReason = reason
    }

    /**
     * Pulls all annotations for one book and writes each into local storage through
     * AnnotationsUtility.updateAnnotationLocally. The id goes into the path without URL-encoding.
     */
    fun fetchAnnotationsForBook(arkID: String, context: Context): Boolean {
        stayOffOfTheMainThread("fetchAnnotationsForBook")
        HLog.v(TAG, "fetchAnnotationsForBook enter")

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")
            //Get request
            val targetUrl = buildUrlForApi12("annotations/$arkID", false)
            HLog.w(TAG, "Calling GET on this URL: $targetUrl") //DEBUG
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Fetching annotations from server resulted in an exception:", e)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                if (null==jsonResult) {
                    setErrorState(
                        ErrorCode.INVALID_RESPONSE,
                        "Got a null object instead of annotations JSON."
                    )
                    return false
                }
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (!status.equals("OK", ignoreCase = true)) {
                        val reason = reply.getString("reason")
                        HLog.d(
                            TAG,
                            "Failed to get last read positions for all books, reason is $reason"
                        )
                        handleStatusError(reason, context)
                        return false
                    }
                    val annotations = reply.getJSONArray("annotations")
                    val nrOfAnn = annotations.length()
                    // An empty array returns true at once without setting SUCCESS, so
                    // lastErrorCode is still INDETERMINATE on that path. Callers should go by the
                    // boolean.
                    if (nrOfAnn <= 0) return true
                    for (i in 0 until nrOfAnn) {
                        val d = annotations.getJSONObject(i)
                        val book = d.getString("book")
                        // A record for another book is only logged; it is still stored under the
                        // book value it carries.
                        if (book != arkID)
                            Log.w(
                                TAG,
                                "This should be impossible. The server seems to forget which ARK ID we are talking about."
                            )
                        val uid = d.getString("uid")
                        var localUser: String? = null
                        if (d.has("user"))
                            localUser = d.getString("user")
                        val localOperation = d.getString("type")
                        var annotationJsonText = if (d.has("annotation")) {
                            d.getString("annotation")
                        } else {
                            HLog.v(TAG, "No annotation data in this entry.")
                            HLog.v(TAG, "IS THIS WHERE WE SHOULD DELETE THE ANNOTATION FROM THE LOCAL DB?.")
                            null
                        }
                        // Entries without annotation data are skipped entirely, so this method
                        // does not remove anything from local storage.
                        if (null==annotationJsonText) {
                            continue
                        }
                        // The annotation field is Base64 text holding JSON, decoded with
                        // String(ByteArray), which uses UTF-8 in Kotlin. dateModified and
                        // startLocation are required, and a missing one throws; that is caught for
                        // this entry alone.
                        try {
                            // The annotation itself is Base64 encoded JSON
                            annotationJsonText = String(
                                Base64.decode(
                                    annotationJsonText,
                                    Base64.DEFAULT
                                )
                            )
                            val annotation = JSONObject(annotationJsonText)
                            var localAnnotationID = "-1"

                            var localDateModified = annotation.getString("dateModified")
                            var localNotes: String? = null
                            if (annotation.has("notes")) {
                                localNotes = annotation.getString("notes")
                            }
                            var localStartLocation = annotation.getString("startLocation")
                            var localPageNumber = 0f
                            // pageNumber is optional; when it is absent or not numeric, the entry
                            // keeps page 0.
                            try {
                                localPageNumber = annotation.getDouble("pageNumber").toFloat()
                            } catch (iex: Exception) {
                                //swallow it!
                            }

                            var localTargetText: String? = null
                            var localEndLocation: String? = null
                            // Only entries whose type equals highlight, ignoring case, read text
                            // and endLocation. Other types pass both as null.
                            if (localOperation != null) {
                                if (localOperation.equals("highlight", ignoreCase = true)) {
                                    if (annotation.has("text")) {
                                        localTargetText = annotation.getString("text")
                                    }
                                    if (annotation.has("endLocation")) {
                                        localEndLocation = annotation.getString("endLocation")
                                    } else {
                                        Log.w(
                                            TAG,
                                            "Impossible. This was supposed to be a highlight, but there is no end location ... !"
                                        )
                                    }
                                }
                            }

                            // The state is set per entry, so after the loop it reflects the last
                            // entry. A failing entry is caught below without stopping the loop,
                            // and the method still returns true when some entries failed. Every
                            // entry is passed with a local annotation id of "-1".
                            setErrorState(ErrorCode.SUCCESS, "")
                            AnnotationsUtility.updateAnnotationLocally(uid, book, localOperation, localDateModified, localTargetText,
                                localNotes, localStartLocation, localEndLocation, localPageNumber,
                                localUser, localAnnotationID, context
                            )
                        } catch (nfex: NumberFormatException) {
                            setErrorState(ErrorCode.INVALID_RESPONSE, nfex.message)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            setErrorState(ErrorCode.INVALID_RESPONSE, ex.message)
                        }

                    }
                    return true
                } catch (e: JSONException) {
                    HLog.w(TAG, "JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                Log.w(
                    TAG,
                    "Fetching annotations from server gave us response code " + client.responseCode + "!"
                )
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        // Reached only on failure paths. The result is false regardless; this block only logs a
        // state that was never settled.
        if (ErrorCode.SUCCESS !== lastErrorCode) {
            if (ErrorCode.INDETERMINATE === lastErrorCode) HLog.w(TAG, "Inderminate state")
        }
        return false
    }

    /**
     * A null object returns false without caching and without changing the error state. Any other
     * failure queues the object through UnsentServerMessagesCache.addUnsentAnnotation for a later
     * retry. That includes a missing session, for which no error code is set.
     */
    fun sendAnnotationForBook(annotationJSON: JSONObject?, context: Context): Boolean {
        stayOffOfTheMainThread("sendAnnotationForBook")
        if (null==annotationJSON) {
            return false //we have no data, so, no.
        }
        var result = true
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
            result = false
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val client: RestClient
            var arkBookId: String? = null
            try {
                // bookId is required in the payload and becomes the path segment without
                // URL-encoding. Without it the method returns false with INDETERMINATE, and the
                // object is not cached.
                arkBookId = annotationJSON.getString("bookId")
                HLog.d(TAG, "ArkBookId: $arkBookId") //DEBUG
                val targetUrl = buildUrlForApi12("annotations/$arkBookId", false)
                client = RestClient(targetUrl!!)
            } catch (e: JSONException) {
                Log.e(TAG, "JSON not usable for annotation upload.", e)
                setErrorState(ErrorCode.INDETERMINATE, e.localizedMessage)
                return false
            }

            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            client.setPayload(annotationJSON.toString())

            // An exception from executePut records COMM_ERROR but leaves result true. Only the
            // response code and the status below turn it false.
            try {
                client.executePut()
            } catch (e: Exception) {
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                    } else {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                        result = false
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                    result = false
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, client.errorMessage)
                result = false
            }
        } else {
            result = false
        }
        if (!result) UnsentServerMessagesCache.addUnsentAnnotation(annotationJSON, context)
        return result
    }

    /**
     * Asks the server to delete an annotation, e.g. a bookmark.
     * @param annotationJSON
     * @param application
     * @return
     */
    fun deleteAnnotationForBook(annotationJSON: JSONObject, application: Application): Boolean {
        // Sends the whole object as a PUT to the same annotations/<bookId> path that
        // sendAnnotationForBook uses. Failures here are not cached for retry.
        stayOffOfTheMainThread("deleteAnnotationForBook")

        if (!isNetworkAvailable(application)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
            return false
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            var client:RestClient? = null
            try {
                // An empty object produces no client, so the method returns false without sending
                // any request.
                if (annotationJSON.length()!=0) {
                    val targetUrl = buildUrlForApi12("annotations/" + annotationJSON.getString("bookId"), false)
                    client = RestClient(targetUrl!!)
                }
            } catch (e: JSONException) {
                Log.w(TAG, "JSONException when deleting an annotation / a bookmark: ", e)
                setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                client = null
            }

            var result = true
            if (null==client) {
                result = false
            } else {
                client.setPayload(annotationJSON.toString())

                synchronized(this)
                {
                    setAuthHeader(client, application)
                }
                try {
                    client.executePut()
                } catch (e: Exception) {
                    Log.w(TAG, "Encountered some exception when deleting an annotation / a bookmark: ", e)
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }

                // Any code other than 200 returns false at once, after the body is logged.
                if (HttpURLConnection.HTTP_OK != client!!.responseCode) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, "")
                    Log.d(TAG, "client.getResponse() = " + client.response) //DEBUG
                    return false
                } else {
                    val jsonResult = client.response
                    try {
                        val reply = JSONObject(jsonResult)
                        // A status other than OK is only logged. The state stays INDETERMINATE,
                        // and the checks below turn that into false.
                        if (reply.getString("status").equals("OK", ignoreCase = true)) {
                            setErrorState(ErrorCode.SUCCESS, "")
                        } else {
                            Log.i(TAG, "Deleting bookmark failed: " + reply.getString("reason"))
                            result = false
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "JSONException: " + e.message)
                        setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                        result = false
                    }
                }
            }
            // Net effect: true only when the reply status was OK. An INDETERMINATE or error state
            // always ends as false here.
            if (ErrorCode.SUCCESS === lastErrorCode) {
                return result
            } else if (ErrorCode.INDETERMINATE === lastErrorCode) {
                return false
            }
            return result
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }
        return false
    }

    /**
     * Returns whatever NotificationCenter.handleNotificationsFromServer makes of an OK reply,
     * otherwise null. A code other than 200 has no branch of its own, so the state stays
     * COMM_ERROR or INDETERMINATE.
     */
    fun fetchNotificationsFromServer(context: Context): Uri? {
        stayOffOfTheMainThread("fetchNotificationsFromServer")

        var result:Uri? = null

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null==session) {
            setErrorState(ErrorCode.NO_SESSION, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            val targetUrl = buildUrlForApi12("notification", false)
            //Get request
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Problems when trying to read $targetUrl")
                e.printStackTrace()
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                        result = NotificationCenter.handleNotificationsFromServer(reply, context)
                    } else {
                        Log.v(TAG, "Fetching notifications failed: " + reply.getString("reason"))
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(fetch alerts from server) JSONException!", e)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            }
        }

        return result
    }


    /**
     * Returns a single notification as a ContentValues object depending on the argument, the notification's ID.
     * @param context
     * @param notificationID
     * @return
     */
    fun downloadNotificationFromServer(context: Context, notificationID: String): ContentValues? {
        // Fetches one notification by id and converts the whole reply through
        // NotificationCenter.notificationToContentValues. As in fetchNotificationsFromServer, a
        // code other than 200 leaves the state unsettled.
        stayOffOfTheMainThread("downloadNotificationFromServer")
        var result:ContentValues? = null

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")
            //Get request
            val targetUrl = buildUrlForApi12("notification/$notificationID", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                e.printStackTrace()
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                        result = NotificationCenter.notificationToContentValues(reply, context)
                    } else {
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return result
    }


    /**
     * Looks up address candidates for the given name and zip code.
     *
     * @param fullName
     * @param zipCode
     * @param context
     * @return
     */
    fun addressLookup(fullName: String?, zipCode: String?, context: Context): JSONArray? {
        // Needs no session and sends no Authorization header. The name and postnummer fields go in
        // a JSON POST under the secure prefix. The addresses array is returned only after an OK
        // status.
        stayOffOfTheMainThread("addressLookup")

        var addresses: JSONArray? = null

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("address_candidates", true)
            val client = RestClient(targetUrl!!)
            try {
                val query = JSONObject()
                query.put("name", fullName)
                query.put("postnummer", zipCode)
                client.setPayload(query.toString())
                client.executePost()
            } catch (e: Exception) {
                Log.w(TAG, "Exception while looking up address: " + e.message, e)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                        addresses = reply.getJSONArray("addresses")
                    } else {
                        HLog.d(TAG, "Fetching addresses failed: " + reply.getString("reason"))
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    // When the status is not OK and the reply has no reason, getString throws with
                    // the parser text "No value for reason". That text is replaced by an empty
                    // reason, which lastErrorReason then reports as null.
                    var errorText = e.localizedMessage
                    if ("No value for reason" == errorText) errorText = ""
                    setErrorState(ErrorCode.INVALID_RESPONSE, errorText)
                }

            }
        }

        return addresses
    }


    /**
     * Returns nothing, so the caller reads lastErrorCode, where only SUCCESS means the account was
     * accepted. The map is posted as JSON to secure/register without a session header. A code
     * other than 200 leaves COMM_ERROR or INDETERMINATE.
     */
    fun registerNewUser(userData: HashMap<String, Any?>, context: Context) {
        stayOffOfTheMainThread("registerNewUser")

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            val targetUrl = buildUrlForApi12("register", true)
            val client = RestClient(targetUrl!!)
            val jsonData = JSONObject(userData)
            try {
                client.setPayload(jsonData.toString())
                client.executePost()
            } catch (e: Exception) {
                HLog.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                HLog.d(TAG, "jsonResult = $jsonResult")
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    HLog.d(TAG, "status = $status")
                    if (status.equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                    } else {
                        HLog.d(TAG, "Registering new user failed: " + reply.getString("reason"))
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    HLog.w(TAG, "JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            }
        }
    }


    /**
     * Registers the push token. The isLoggedIn parameter shadows the property of the same name and
     * picks the route. true sends a signed PUT under the api prefix; false sends an unsigned POST
     * under the secure prefix with an hmac field. Returns true only on an OK status.
     */
    fun uploadFirebaseToken(deviceNotificationToken: String, isLoggedIn: Boolean, context: Context): Boolean {
        stayOffOfTheMainThread("uploadFirebaseToken")
        var result = false

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            val endpoint = if (isLoggedIn)
                "api/2012/04/notification_client"
            else
                "secure/2012/04/notification_client"
            // The URL is joined by hand here rather than through buildUrlForApi12, using the same
            // two prefixes.
            val client = RestClient("$baseUrl/$endpoint")

            // The HMAC uses the same string as data and key: for a token t, both are android/t.
            // HMAC-SHA1 gives 20 bytes, so the result is 40 lowercase hex digits. If the algorithm
            // is unavailable the result is null, nothing is sent, and the state stays
            // INDETERMINATE.
            val secret = "android" + "/" + deviceNotificationToken
            val hmacString = hmacFromStringAndSecret(secret, secret)

            if (hmacString != null) {
                try {
                    val body = JSONObject()
                    body.put("platform", "android")
                    body.put("token", deviceNotificationToken)
                    if (!isLoggedIn) body.put("hmac", hmacString)
                    client.setPayload(body.toString())
                    if (isLoggedIn) {
                        setAuthHeader(client, context)
                        client.executePut()
                    } else {
                        client.executePost()
                    }
                } catch (e: Exception) {
                    setErrorState(ErrorCode.COMM_ERROR, e.message)
                }

                if (client.responseCode == 200) {
                    val jsonResult = client.response
                    try {
                        val reply = JSONObject(jsonResult)
                        if (reply.getString("status").equals("OK", ignoreCase = true)) {
                            setErrorState(ErrorCode.SUCCESS, "")
                            result = true
                        } else {
                            setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                        }
                    } catch (e: JSONException) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                    }

                }
            }
        }
        return result
    }

    /**
     * The session is not checked, so without one the Authorization header is empty. The parsed
     * reply is returned even when its status is not OK, so callers must check lastErrorCode before
     * trusting it. Null means no parsable 200 reply arrived.
     */
    fun submitDiscountCode(code: String, context: Context): JSONObject? {
        stayOffOfTheMainThread("submitDiscountCode")
        var reply: JSONObject? = null
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")
            // The code is sent twice: URL-encoded in the path and raw in the JSON body below.
            val targetUrl = buildUrlForApi12("discount", false) + "/" + URLEncoder.encode(code, "UTF-8")
            val client = RestClient(targetUrl)
            val body = JSONObject()
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                body.put("code", code)
                client.setPayload(body.toString())
                client.executePut()
            } catch (e: Exception) {
                Log.w(TAG, "Couldn't prepare discount code request for server: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                e.printStackTrace()
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                    } else {
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, client.errorMessage)
            }
        }
        return reply
    }

    /**
     * Downloads the sample of a book and saves it in the book storage folder.
     * @param bookRecord
     * @param downloadAudio
     * @param context
     * @return the path of the saved file, or null if something went wrong.
     */
    fun downloadSample(bookRecord: BookRecord, downloadAudio: Boolean, context: Context): String? {
        // Saves a sample file into the book storage folder and returns its full path. The order id
        // is enklID, or isbn when enklID is empty; with neither, nothing is requested.
        stayOffOfTheMainThread("downloadSample")
        if (!bookRecord.hasExcerpt) {
            Log.e(TAG, "There is no excerpt to download for this book: " + bookRecord.title)
            return null
        }


        var orderId = bookRecord.enklID
        if (orderId.isEmpty()) {
            orderId = bookRecord.isbn
            if (orderId.isEmpty()) {
                Log.e(TAG, "We have no download ID for this book: " + bookRecord.title)
                return null
            }
        }

        // The URL is built before the network check but used only after it. The sample is
        // addressed as samples/<id>.nacsm under the api prefix.
        val targetUrl = buildUrlForApi12("samples/$orderId.nacsm", false)
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
            return null
        } else if (null==session) {
            setErrorState(ErrorCode.NO_SESSION, "")
            return null
        }
        setErrorState(ErrorCode.INDETERMINATE, "")
        val client = RestClient(targetUrl)
        synchronized(this)
        {
            setAuthHeader(client, context)
        }
        try {
            client.executeGet()
        } catch (e: Exception) {
            setErrorState(ErrorCode.COMM_ERROR, e.message)
        }

        if (client.responseCode != 200) {
            setErrorState(ErrorCode.INVALID_RESPONSE, client.errorMessage)
            return null
        }

        // SUCCESS is set before the file is written. A write failure below replaces it with
        // COMM_ERROR and returns null.
        setErrorState(ErrorCode.SUCCESS, "")
        val innerXmlContent = client.response
        // A filename suggested by the server wins when it is not blank; otherwise the name is
        // <id>.nacsm. Because the name can come from the server, isWithinFolder is checked before
        // anything is written.
        val suggestedName = client.suggestedFilename
        val filename = if (suggestedName.isNullOrBlank()) "$orderId.nacsm" else suggestedName

        val storageFolder = StorageUtil().getBookStorageFolder().toString()
        val fullPath = storageFolder + "/" + filename
        return try {
            // Rejects any name that resolves outside the storage folder. For folder /s, the name
            // ../x gives /s/../x, which resolves to /x; nothing is written and INVALID_RESPONSE is
            // set.
            if (!isWithinFolder(storageFolder, fullPath)) {
                setErrorState(ErrorCode.INVALID_RESPONSE, "Invalid file name for sample")
                return null
            }
            // Saving XML file
            val output: OutputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Files.newOutputStream exists only from API level 26, hence the FileOutputStream
                // branch. use closes either stream. The body is written with toByteArray, which
                // encodes it as UTF-8.
                Files.newOutputStream(Paths.get(fullPath))
            } else {
                FileOutputStream(fullPath)
            }
            output.use {
                it.write(innerXmlContent.toByteArray())
            }
            fullPath
        } catch (e: Exception) {
            setErrorState(ErrorCode.COMM_ERROR, e.message)
            null
        }

    }

    /**
     * Fetches the additional sales content shown before the QR-code purchase page.
     *
     * @param context The context which needs the JSONObject returned by the server.
     * @return
     */
    fun fetchAdsForQrCodePage(context: Context): JSONObject? {
        // Returns the whole reply object, status field included, when the status is OK, otherwise
        // null. A status other than OK becomes INVALID_RESPONSE directly, without the
        // session-missing check that handleStatusError would add.
        stayOffOfTheMainThread("fetchAdsForQrCodePage")
        var ads: JSONObject? = null
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("additionalsales", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val serverReply = JSONObject(jsonResult)
                    val status = serverReply.getString("status")
                    if (!status.equals("OK", ignoreCase = true)) {
                        val reason = serverReply.getString("reason")
                        setErrorState(ErrorCode.INVALID_RESPONSE, reason)
                    } else {
                        ads = serverReply
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    HLog.w(TAG, "NullPointerException when trying to fetch ads for QR code page")
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return ads
    }

    /**
     *
     * @param bookID
     * @param context
     * @return
     */
    fun unArchive(bookID: String?, context: Context): Boolean {
        // Sends DELETE to booksarchive/<id>, the same path fileToArchive POSTs to. Success is
        // judged by code 200 alone: the body is not read, and the state stays INDETERMINATE on
        // success.
        stayOffOfTheMainThread("unArchive")
        // A null id returns false before any request and leaves the error state as it was.
        if (null==bookID) return false

        var unArchived = false

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12(StringBuilder().append("booksarchive/").append(bookID), false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                // An exception returns false at once with COMM_ERROR.
                client.executeDelete()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return false
            }

            if (client.responseCode == 200) {
                unArchived = true
            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return unArchived
    }

    /**
     *
     * @param bookID
     * @param context
     * @return
     */
    fun fileToArchive(bookID: String?, context: Context): Boolean {
        // Same pattern as unArchive, but POSTs an empty body. A null id returns false without
        // touching the state, and only code 200 gives true.
        stayOffOfTheMainThread("fileToArchive")
        if (null==bookID) return false

        var archived = false

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12(StringBuilder().append("booksarchive/").append(bookID), false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.setPayload("")
                client.executePost()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return false
            }

            if (client.responseCode == 200) {
                archived = true
            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return archived
    }

    /**
     *
     * @param file
     * @param email
     * @param context
     * @return
     */
    fun sendToKindle(file: File?, email: String?, context: Context): Boolean {
        // Returns false with no request and no state change for a null, missing or empty file, and
        // for any address without the required mail suffix. The address is added to the path as
        // given, without URL-encoding. The file goes through executePostWithFile together with its
        // extension.
        stayOffOfTheMainThread("sendToKindle (file)")
        if (null==file || !file.exists() || file.length() < 1 || null==email
            || !email.endsWith("@kindle.com")) return false

        var sentToKindle = false

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12(StringBuilder().append("sendToKindle/").append(email), false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executePostWithFile(file, file.extension)
            } catch (e: Exception) {
                Log.w(TAG, "Exception while trying to send a file to Kindle: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return false
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                        sentToKindle = true
                    } else {
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(Sending to Kindle) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return sentToKindle
    }

    /**
     * @param bookRecord
     * @param email
     * @param context
     * @return
     */
    fun sendToKindle(bookRecord: BookRecord, email: String, context: Context): Boolean {
        // Addresses the book by enklID rather than by file, with a PUT of an empty body to
        // sendToKindle/<enklID>/<email>. A blank enklID or a wrong address suffix returns false
        // without a request.
        stayOffOfTheMainThread("sendToKindle (bookID)")
        if (bookRecord.enklID.isBlank()) return false
        if (!email.endsWith("@kindle.com")) return false

        var sentToKindle = false

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12(StringBuilder().append("sendToKindle/").append(bookRecord.enklID).append("/").append(email), false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.setPayload("")
                client.executePut()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return false
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                        sentToKindle = true
                    } else {
                        Log.v(TAG, "Sending to Kindle failed: " + reply.getString("reason"))
                        setErrorState(ErrorCode.INVALID_RESPONSE, reply.getString("reason"))
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(Sending to Kindle) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return sentToKindle
    }

    /**
     * Fetches the list of archived books.
     * @param context
     * @return
     */
    fun getArchiveList(context: Context): JSONArray? {
        // Returns the archivedBooks array on an OK status without setting SUCCESS, so a non-null
        // result is the success signal. An exception during the request returns null at once.
        stayOffOfTheMainThread("getArchiveList")

        var archiveArray: JSONArray? = null
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("booksarchive", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return null
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    if (reply.getString("status").equals("OK", ignoreCase = true)) {
                        archiveArray = reply.getJSONArray("archivedBooks")
                    } else {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(get recommendations) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    Log.w(TAG, "NullPointerException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return archiveArray
    }


    /**
     * The first half of making a "one-click purchase" of a given book (given by its ISBN number):
     * reserves an order ID on the server.
     *
     * @param context
     * @param isbn
     * @return The order ID to be used on the second half, or the empty string if
     *          something didn't go as planned at either end of the communication.
     */
    fun oneClickPurchase_firstHalf(context: Context, isbn: String): String {
        // Reserves an order id at awh/ocp/reserveorderid/<isbn>, a bare URL without the api
        // prefix. The empty string is the failure value. On success the state stays INDETERMINATE,
        // so callers test the returned string rather than lastErrorCode.
        stayOffOfTheMainThread("oneClickPurchase_firstHalf")

        var returnString = ""
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildBareUrl("awh/ocp/reserveorderid/$isbn")
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return returnString
            }

            HLog.d(TAG, "Request seems to have been sent. Response code: " + client.responseCode)
            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    HLog.d(TAG, "status = $status")
                    if (status.equals("OK", ignoreCase = true)) {
                        returnString = reply.getString("orderId")
                        HLog.d(TAG, "We seem to have gotten this order ID: $returnString")
                    } else {
                        // A refusal is stored as INDETERMINATE with the server's reason. When
                        // there is no reason, the whole reply text is stored instead.
                        var reason: String? = null
                        HLog.d(TAG, "Failed to get an order ID!")
                        try {
                            reason = reply.getString("reason")
                            HLog.d(TAG, "Reason is given as: $reason")
                            setErrorState(ErrorCode.INDETERMINATE, reason)
                        } catch (e: Exception) {
                            val msg = "(Didn't find any reason. Here's the exception: " + e.javaClass.canonicalName + ")"
                            HLog.d(TAG, msg)
                            setErrorState(ErrorCode.INDETERMINATE, jsonResult)
                        }

                        HLog.d(TAG, "Full JSON text: $jsonResult")
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(oneClickPurchase_firstHalf) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    Log.w(TAG, "NullPointerException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                HLog.d(TAG, "Request failed. We got this: " + client.response)
                // Any code other than 200 is reported as NO_SESSION with an empty reason.
                setErrorState(ErrorCode.NO_SESSION, "")
            }
        }

        return returnString
    }


    /**
     * The second half of making a "one-click purchase" of a given book (given by its ISBN number).
     *
     * @param isbn          ISBN of the book.
     * @param arkOrderID    Order ID reserved by the first half.
     * @param context       The calling context.
     * @param googleOrderID If the user has made a purchase on Google this is the ID connected to that purchase. Can be null.
     * @return The success of the payment process. Returns TRUE if everything went right. FALSE if anything went wrong at either end of the transfer.
     */
    fun oneClickPurchase_secondHalf(isbn: String, arkOrderID: String, context: Context, googleOrderID: String?): Boolean {
        // Confirms a purchase with the order id from the first half. The store order id forms the
        // third path segment and becomes na when null or empty, so the path always has three
        // segments: ids A1 and 123 with no store id give awh/ocp/order/A1/123/na. Returns true
        // only for an OK status, and does not set SUCCESS then.
        stayOffOfTheMainThread("oneClickPurchase_secondHalf")

        var result = false
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, context.getString(R.string.no_network_access))
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            // "na" is sent when there is no Google order ID
            val googleID = if (null==googleOrderID || googleOrderID.isEmpty()) {
                "na"
            } else {
                googleOrderID
            }

            val targetUrl = buildBareUrl("awh/ocp/order/$arkOrderID/$isbn/$googleID")
            // Passes explicit timeouts of 120000 each in place of the client defaults, the largest
            // values given anywhere in this class.
            val client = RestClient(targetUrl!!, 120000, 120000)//use longer hard-coded timeouts in stead of defaults
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return false
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.equals("OK", ignoreCase = true)) {
                        result = true
                    } else {

                        // The reason falls back through three sources: a non-empty reason field,
                        // then a non-empty msg field, then a localized unknown-error text. A msg
                        // mentioning an order id already used is swapped for its own localized
                        // text. handleStatusError then sets INVALID_RESPONSE, or logs out if the
                        // text is the session-missing one.
                        var reason = context.getString(R.string.purchase_failed_unknown_error)
                        if(reply.has("reason") && ""!=reply.optString("reason","")) {
                            reason = reply.getString("reason")
                        } else if(reply.has("msg") && ""!=reply.optString("msg","")) {
                            reason = reply.getString("msg")
                            if(reason.contains("Order id already used")) reason = context.getString(R.string.purchase_error_order_id_double)
                        }

                        handleStatusError(reason, context)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(oneClickPurchase_secondHalf) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    Log.w(TAG, "NullPointerException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                Log.e(TAG, "Error confirming purchase: " + client.errorMessage)
                // A code other than 200 becomes NO_SESSION, with a localized text about the reply
                // to the second half.
                setErrorState(ErrorCode.NO_SESSION, context.getString(R.string.purchase_error_invalid_reply_from_second_half))
            }
        }

        return result
    }


    /**
     * Searches the product catalogue.
     *
     * @param type one of "all", "ebook" or "audiobook"
     * @param query the search term
     * @return the matching products, or null if something went wrong.
     */
    fun performArkSearch(type: String, query:String?, context: Context): JSONArray? {
        // Checks the type against the three accepted values and rejects a null or blank query.
        // Both failures are reported as COMM_ERROR, without any request.
        stayOffOfTheMainThread("performArkSearch")

        if (type != "all" && type != "ebook" && type != "audiobook") {
            Log.e(TAG, "*** performArkSearch cannot perform search on type == $type")
            setErrorState(ErrorCode.COMM_ERROR, "Cannot perform search on type == $type")
            return null
        }

        if (null==query || query.isBlank()) {
            Log.e(TAG, "*** performArkSearch cannot perform search on null or empty string.")
            setErrorState(ErrorCode.COMM_ERROR, "Cannot perform search on null or empty string.")
            return null
        }

        var returnArray: JSONArray? = null

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            var encodedQuery: String?
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                encodedQuery = query
                HLog.w(TAG, "Couldn't URL encode search term: $encodedQuery")
            }

            // URLEncoder turns spaces into +, which is then swapped for %20 in the path: "war and
            // peace" becomes war%20and%20peace. A literal plus in the query was already encoded as
            // %2B, so it is not affected.
            encodedQuery = encodedQuery!!.replace("\\+".toRegex(), "%20")
            val targetUrl = buildUrlForApi12("productsearch/" + type + "/" +
                    encodedQuery, false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.setPayload("")
                // The search is sent as a PUT with an empty body.
                client.executePut()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
                return null
            }

            if (client.responseCode == 200) {
                val jsonResult = client.response
                try {
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.equals("OK", ignoreCase = true)) {
                        returnArray = reply.getJSONArray("products")
                    } else {
                        val reason = reply.getString("reason")
                        HLog.d(TAG, "Failed to search, reason is given as: $reason")
                        HLog.d(TAG, "Full JSON text: $jsonResult")
                        handleStatusError(reason, context)
                    }
                } catch (e: JSONException) {
                    Log.w(TAG, "(performArkSearch) JSONException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: NullPointerException) {
                    Log.w(TAG, "NullPointerException: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }
            } else {
                // Any code other than 200 is reported as NO_SESSION. On OK the products array is
                // returned while the state stays INDETERMINATE.
                setErrorState(ErrorCode.NO_SESSION, "")
            }

        }
        return returnArray
    }


    /**
     * Returns the raw feed body for userfeed or userfeed/<part>; a null or empty part selects the
     * whole feed. Per the inline comment, the explicit timeouts are 4000 for connect and 30000 for
     * read.
     */
    fun getUserFeed(context: Context, part: String?):String? {
        stayOffOfTheMainThread("getUserFeed")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
            return null
        }

        if (null==session) {
            setErrorState(ErrorCode.NO_SESSION, "")
            return null
        }

        setErrorState(ErrorCode.INDETERMINATE, "")
        var targetUrl = if(null!=part && part.isNotEmpty()) {
            buildUrlForApi12("userfeed/$part", false)
        } else {
            buildUrlForApi12("userfeed", false)
        }

        val client = RestClient(targetUrl, 4000, 30000) //Explicit timeouts - connect, read
        synchronized(this)
        {
            setAuthHeader(client, context)
        }

        // A status reply means there is no feed to return
        var needsFix = false
        var data: String? = null
        try {
            client.executeGet()

            if (HttpURLConnection.HTTP_OK != client.responseCode) {
                HLog.w(TAG, "getOpdsFeed asked for $targetUrl. ClientResponseCode: ${client.responseCode}")
                HLog.w(TAG, "ClientResponse: ${client.response}")
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
                return null
            }

            data = client.response
            // A body is returned only if it does not parse as a JSON object holding both status
            // and reason strings. Any such status reply, OK or not, becomes INVALID_RESPONSE
            // below, or NO_SESSION when the body mentions the session-missing text. A status other
            // than OK first goes through handleStatusError, which may log out. A JSON body without
            // reason throws JSONException and is returned as the feed.
            try {
                val replyJSON = JSONObject(data)
                var status = replyJSON.getString("status")
                val reason = replyJSON.getString("reason")
                HLog.d(TAG, "status = $status, reason = $reason")
                if (status.compareTo("OK") != 0) {
                    handleStatusError(reason, context)
                } else {
                    setErrorState(ErrorCode.SUCCESS, "")
                }
                needsFix = true
            } catch (e: NullPointerException) {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
                Log.w(TAG, "NullPointer in ServerAccess!")
                e.printStackTrace()
            } catch (e: JSONException) {
                setErrorState(ErrorCode.SUCCESS, "") //reply was apparently the feed itself
            }

        } catch (e: Exception) {
            // Any exception from the request or the code check exits with COMM_ERROR and the
            // client's error message as reason.
            Log.w(TAG, "Exception: " + e.message)
            setErrorState(ErrorCode.COMM_ERROR, client.errorMessage)
            return null
        }

        // needsFix overrides whatever handleStatusError recorded. So for a session-missing reply,
        // the local logout has already happened and the final state is NO_SESSION.
        if (needsFix) {
            setErrorState(ErrorCode.INVALID_RESPONSE, "")
            val errStr = client.response
            if(null!=errStr && errStr.contains("Session does not exist")) {
                setErrorState(ErrorCode.NO_SESSION, "")
            }
            return null
        }

        return if (ErrorCode.SUCCESS === lastErrorCode) data else null
    }

    /**
     * Never returns null: every failure path ends with an empty JSONArray. Callers use
     * lastErrorCode to tell an empty list from a failed request.
     */
    fun getRecommendationsForBook(context: Context, enklID:String): JSONArray {
        stayOffOfTheMainThread("getRecommendationsForBook")
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("recommendation/othersReading/$enklID", false)
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()

                if (HttpURLConnection.HTTP_OK == client.responseCode) {
                    val jsonStr = client.response

                    if (jsonStr.isNullOrBlank()) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, "")
                        Log.w(TAG, "Response from server is empty or null.")
                    } else {
                        try {
                            val jsonResponse = JSONObject(jsonStr)
                            val status = jsonResponse.getString("status")
                            val lowerCaseStatus = status.lowercase(Locale.getDefault())
                            if (lowerCaseStatus.compareTo("ok") == 0) {
                                val reason = jsonResponse.optString("reason")
                                // products is read as a string, which for an array value is its
                                // JSON text, and then parsed again. A missing field gives an empty
                                // string, which fails to parse and ends as INVALID_RESPONSE.
                                val productArray = jsonResponse.optString("products")
                                val productJSONArray = JSONArray(productArray)

                                if (status.compareTo("OK", ignoreCase = true) == 0) {
                                    setErrorState(ErrorCode.SUCCESS, "")
                                    return productJSONArray
                                } else {
                                    handleStatusError(reason, context)
                                }
                            } else {
                                // A status other than ok is reported as COMM_ERROR, with the msg
                                // field as reason.
                                val reason = jsonResponse.optString("msg")
                                setErrorState(ErrorCode.COMM_ERROR, reason)
                            }
                        } catch (ex: NullPointerException) {
                            setErrorState(ErrorCode.INVALID_RESPONSE, "")
                            Log.w(
                                TAG, "NullPointer when fetching recommendations for " + enklID + ".",
                                ex
                            )
                        } catch (e: JSONException) {
                            Log.w(
                                TAG, "JSONException when fetching recommendations for " + enklID + ": " +
                                        e.localizedMessage
                            )
                            Log.w(TAG, "Response was: $jsonStr", e)
                            setErrorState(ErrorCode.INVALID_RESPONSE, "")
                        }
                    }
                } else {
                    setErrorState(ErrorCode.INVALID_RESPONSE, "")
                }

            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return JSONArray()
    }

    /**
     * The key is the raw response body from awh/gplay/lickey<urlAddition>; the addition is
     * appended without a separator. A body that parses as JSON must carry status ok, and then the
     * JSON text itself is returned. A body that is not JSON is taken as the key and returned with
     * SUCCESS.
     */
    fun getIapKey(context: Context, urlAddition: String): String? {
        stayOffOfTheMainThread("getIapKey")

        var key: String? = null
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildBareUrl("awh/gplay/lickey$urlAddition")
            val client = RestClient(targetUrl!!)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                key = client.response
                try {
                    val reply = JSONObject(key)
                    if ("ok".equals(reply.getString("status"), ignoreCase = true)) {
                        setErrorState(ErrorCode.SUCCESS, "")
                    } else {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    }
                } catch (e: NullPointerException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, "")
                    Log.w(TAG, "NullPointer in ServerAccess/getIapKey!", e)
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.SUCCESS, "") //key was apparently successfully received
                    e.printStackTrace()
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
                key = null
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        return if (ErrorCode.SUCCESS === lastErrorCode) key else null

    }

    /**
     * Sends DELETE to dropbox/<customerID> at a bare URL. Success returns true without setting
     * SUCCESS. A code other than 200 gives COMM_ERROR, with the reply body as reason.
     */
    fun dropDropbox(context: Context): Boolean {
        stayOffOfTheMainThread("dropDropbox")

        val sharedPref = context.getSharedPreferences(
            "viewerPreferences", Context.MODE_PRIVATE
        )
        val customerID = sharedPref.getString("pref_users_ark_id", "")
        // The customer number comes from the same viewerPreferences file that holds the session.
        // An empty one is reported as NO_SESSION before any network check.
        if ("" == customerID) {
            setErrorState(
                ErrorCode.NO_SESSION,
                "There was no Ark customer number to use in Dropbox coupling delition."
            )
            return false
        }

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
            return false
        } else if (null==session) {
            setErrorState(ErrorCode.NO_SESSION, "")
            return false
        }
        setErrorState(ErrorCode.INDETERMINATE, "")

        val targetUrl = buildBareUrl("dropbox/$customerID")
        val client = RestClient(targetUrl!!)
        synchronized(this)
        {
            setAuthHeader(client, context)
        }
        try {
            client.executeDelete()

            if (HttpURLConnection.HTTP_OK != client.responseCode) {
                setErrorState(ErrorCode.COMM_ERROR, client.response)
                val msg = "Response code was not 200! client.getResponse(): " + client.response
                HLog.v(TAG, msg)
                return false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception: " + e.message)
            setErrorState(ErrorCode.COMM_ERROR, e.message)
            return false
        }

        return true
    }

    /**
     * Fetches a JSON Object containing metadata about the product.
     *
     * @param context
     * @return A JSONObject containing information about the product (book).
     */

    fun getMetadataForISBN(context: Context, isbn: String?): JSONObject? {
        // Uses short timeouts of 2000 for both values. The product field is read as a string and
        // parsed into its own JSONObject, which alone is returned. A status other than ok gives
        // COMM_ERROR with the msg field as reason.
        stayOffOfTheMainThread("getMetadataForISBN")
        if (isbn==null || isbn.isEmpty()) {
            Log.e(TAG, "Got unusable ISBN input, cannot get metadata.")
            setErrorState(ErrorCode.INDETERMINATE, "Illegal ISBN sting")
            return null
        }
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildBareUrl("awh/productmetadata/$isbn")
            val client = RestClient(targetUrl!!, 2000, 2000)
            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()

                if (HttpURLConnection.HTTP_OK == client.responseCode) {
                    val jsonStr = client.response

                    if (jsonStr.isNullOrBlank()) {
                        setErrorState(ErrorCode.INVALID_RESPONSE, "")
                        Log.w(TAG, "Response from server is empty or null.")
                    } else {
                        try {
                            val jsonResponse = JSONObject(jsonStr)
                            val status = jsonResponse.getString("status")
                            val lowerCaseStatus = status.lowercase(Locale.getDefault())

                            if (lowerCaseStatus == "ok") {
                                // The metadata is wrapped in the "product" field
                                val metadataStr = jsonResponse.optString("product")
                                val metadata = JSONObject(metadataStr)
                                setErrorState(ErrorCode.SUCCESS, "")
                                return metadata
                            } else {
                                val msg = jsonResponse.optString("msg")
                                setErrorState(ErrorCode.COMM_ERROR, msg)
                                return null
                            }
                        } catch (ex: NullPointerException) {
                            setErrorState(ErrorCode.INVALID_RESPONSE, "")
                            Log.w(
                                TAG, "NullPointer when fetching productmetadata for " + isbn + ".")
                            ex.printStackTrace()
                            return null
                        } catch (e: JSONException) {
                            Log.w(     TAG, "JSONException when fetching productmetadata for $isbn: ${e.localizedMessage}")
                            Log.w(TAG, "Response was: $jsonStr")
                            e.printStackTrace()
                            setErrorState(ErrorCode.INVALID_RESPONSE, "")
                            return null
                        }
                    }
                } else {
                    setErrorState(ErrorCode.INVALID_RESPONSE, "")
                }

            } catch (e: Exception) {
                Log.w(TAG, "Exception: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        // Reached after codes other than 200, request exceptions, a missing network or a missing
        // session; each of these returns null, with the reason in the error state.
        return null
    }

    /**
     * ISBN shall be with no dashes, with exactly 13 characters (contain a EAN number)
     * @param isbn ISBN/EAN-13 of the book
     * @param eventTags - List of event names for value
     * @param time - Time in integer as in the application's clock
     * @param context
     * @return
     */
    fun sendBookAccessSannsynUpdate(isbn: String?, eventTags: List<String?>?, time: Long, context: Context): Boolean {
        // Input is rejected, without caching or a state change, when eventTags is null or empty,
        // when isbn is null, or when the isbn without dashes is not exactly 13 digits. For
        // example, 123-4567890-123 passes as 1234567890123, while a 10-digit number fails.
        stayOffOfTheMainThread("sendBookAccessSannsynUpdate")
        if(null==eventTags || eventTags.isEmpty()) return false
        if(null==isbn) return false

        val cleanIsbn = isbn.replace("-","")
        if(!"\\p{Digit}{13}".toRegex().matches(cleanIsbn)) return false


        var result = true
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("event/$cleanIsbn", false)
            val client = RestClient(targetUrl!!)

            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            // The payload holds the event tags as an array, the caller's time, and the app's user
            // agent as client. An exception while building or sending records COMM_ERROR, and the
            // response code then decides the rest.
            val payload = JSONObject()
            try {
                payload.put("event", JSONArray(eventTags))
                payload.put("time", time)
                payload.put("client", ArkLeserApplication.USER_AGENT)
                client.setPayload("$payload")
                client.executePut()
            } catch (e: Exception) {
                Log.e(TAG, "Exception when trying to sendBookAccessSannsynUpdate: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                try {
                    val jsonResult = client.response
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.compareTo("OK") != 0) {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    } else {
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: NullPointerException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        // result starts true, so SUCCESS is the only outcome that keeps it. Any other outcome,
        // including NO_NETWORK and NO_SESSION, queues the update, with nulls removed from the
        // tags.
        if (ErrorCode.SUCCESS !== lastErrorCode) {
            result = false
        }
        if (!result) {
            UnsentServerMessagesCache.addBookAccessUpdate(cleanIsbn, eventTags.filterNotNull(), time, context)
        }

        return result
    }

    /**
     * Sends the click/expose updates in the payload to the server. Updates that could not
     * be sent are cached for later.
     *
     * @param payloadToSend the payload in native form (a JSONObject instance)
     * @param context for user session and caching purposes
     * @return true if the server accepted the update.
     */
    fun sendClickExposeSannsynUpdate(payloadToSend: JSONObject?, context: Context): Boolean {
        // A null payload, or one without a non-empty updates array, returns false without sending
        // or caching anything.
        stayOffOfTheMainThread("sendClickExposeSannsynUpdate")
        if (null==payloadToSend) return false
        if(null==payloadToSend.optJSONArray("updates") ||
            payloadToSend.getJSONArray("updates").length()<1) {
            return false
        }

        // Making sure the "where" field is what it is expected to be like!
        val subArr = payloadToSend.getJSONArray("updates")
        // Every object element of updates gets where set to app, replacing any existing value;
        // elements that are not objects are left alone. The caller's object is changed in place,
        // so the cached copy below also carries these fields.
        val ln = subArr.length();
        if(ln>0) {
            for(i in 0..ln-1) {
                val curJSONObj = subArr.optJSONObject(i)
                if(null!=curJSONObj) {
                    try {
                        curJSONObj.put("where", "app")
                    } catch (e: JSONException) {
                        Log.e(TAG,"This was really unexpected:",e)//This is terribly improbable.
                    }
                }
            }
        }

        var result = true
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = buildUrlForApi12("event", false)
            val client = RestClient(targetUrl!!)

            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                // client is added to the caller's object as well, but only once the session branch
                // is reached. So a payload cached for lack of network or session is stored without
                // it.
                payloadToSend.put("client", ArkLeserApplication.USER_AGENT)
                client.setPayload(payloadToSend.toString())
                client.executePut()
            } catch (e: Exception) {
                Log.e(TAG, "Exception when trying to sendClickExposeSannsynUpdate: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                try {
                    val jsonResult = client.response
                    val reply = JSONObject(jsonResult)
                    val status = reply.getString("status")
                    if (status.compareTo("OK") != 0) {
                        val reason = reply.getString("reason")
                        handleStatusError(reason, context)
                    } else {
                        setErrorState(ErrorCode.SUCCESS, "")
                    }
                } catch (e: NullPointerException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                } catch (e: JSONException) {
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        if (ErrorCode.SUCCESS !== lastErrorCode) {
            HLog.w(TAG, "Seems we were unsuccessful ...")
            result = false
        }
        // Every outcome other than SUCCESS queues the whole payload through
        // UnsentServerMessagesCache.addECUpdate.
        if (!result) {
            UnsentServerMessagesCache.addECUpdate(payloadToSend, context)
        }

        return result
    }

    /**
     * Requests a help menu page from server.
     *
     * @param completeURL The URL of the page to be read.
     * @param context The calling context.
     * @return The page text, or the empty string if something went wrong.
     */
    fun getHelpMenuStuff(completeURL: String?, context: Context): String {
        // Fetches a page by a full URL rather than a method path, signed with the session. The
        // empty string is the failure value throughout.
        stayOffOfTheMainThread("getHelpMenuStuff")

        if (null==completeURL || completeURL.isEmpty()) {
            HLog.d(TAG, "getHelpMenuStuff: URL string is empty or null. Returning with no action taken.")
            return ""
        }

        var result = ""
        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else if (null!=session) {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val client = RestClient(if (completeURL.startsWith(baseUrl)) completeURL else completeURL.replace("http://", "https://"))

            synchronized(this)
            {
                setAuthHeader(client, context)
            }
            try {
                client.executeGet()
            } catch (e: Exception) {
                Log.e(TAG, "Exception when trying to get help file: " + e.message)
                setErrorState(ErrorCode.COMM_ERROR, e.message)
            }

            if (client.responseCode == 200) {
                try {
                    result = client.response
                    setErrorState(ErrorCode.SUCCESS, "")
                    return result
                } catch (e: NullPointerException) {
                    HLog.w(TAG, "NPE: " + e.message)
                    setErrorState(ErrorCode.INVALID_RESPONSE, e.message)
                }

            } else {
                HLog.d(TAG, "getHelpMenuStuff not OK: " + client.responseCode)
                setErrorState(ErrorCode.INVALID_RESPONSE, "")
                result = ""
            }
        } else {
            setErrorState(ErrorCode.NO_SESSION, "")
        }

        if (ErrorCode.SUCCESS !== lastErrorCode) {
            if (ErrorCode.INDETERMINATE === lastErrorCode) HLog.w(TAG, "Inderminate state")
            result = ""
        }

        if("" == result) HLog.v(TAG,"Something went wrong. Returning the empty string.")
        return result

    }

    /**
     * Runs on a worker thread and posts UI work back through runOnUiThread. A null list with
     * NO_SESSION shows the login box; other failures do nothing. With a list, the database is
     * updated and the UI refreshed only when that update returns true. The activity flag is set
     * either way.
     */
    fun retrievePositionsForAllBooks(activity: ReaderMainActivity) {
        stayOffOfTheMainThread("retrievePositionsForAllBooks")

        var lastReadPositions: List<BookPosition>? = null
        lastReadPositions = getLastReadPositions(activity)
        if (null==lastReadPositions) {
            if (lastErrorCode === ServerAccess.ErrorCode.NO_SESSION) {
                activity.runOnUiThread(Runnable {activity.showLoginAlertBox()})
            }
        } else {
            if (LibraryDatabaseRoutines.updateDatabaseWithAllBookProgressFromServer(
                    activity, lastReadPositions)) {
                activity.runOnUiThread( Runnable { activity.updateUI()})
            }
            activity.isUpdateLastReadSucceeded=true
        }
    }


    /**
     * Reports if an application upgrade took place. Application logic doesn't need to care
     * for return results.
     * @param prevVersionCode the version code of the application before
     * @param newVersionCode the version code just installed: Current version code
     * @param context
     */
    fun reportAppUpgrade(prevVersionCode: Int, newVersionCode: Int, context: Context) {
        // Sends a notice to awh/2021/notice/androidclientupgraded/<prev>/<new>; going from 41 to
        // 42 ends the path in /41/42. It runs with or without a session and adds the Authorization
        // header only when one exists. The response is only logged.
        stayOffOfTheMainThread("reportAppUpgrade")

        if (!isNetworkAvailable(context)) {
            setErrorState(ErrorCode.NO_NETWORK, "")
        } else {
            setErrorState(ErrorCode.INDETERMINATE, "")

            val targetUrl = awh21Url("notice/androidclientupgraded/$prevVersionCode/$newVersionCode")
            val client = RestClient(targetUrl!!)
            if (null!=session) synchronized(this) {
                setAuthHeader(client, context)
            }
            try {
                HLog.d(TAG,"Will GET $targetUrl")
                client.executeGet()
            } catch (e: Exception) {
                Log.e(TAG, "Exception!", e)
                setErrorState(ErrorCode.COMM_ERROR, e.message ?: "")
            }

            if (client.responseCode == HttpURLConnection.HTTP_OK) {
                HLog.d(TAG,"That was quick.")
            } else {
                HLog.w(TAG,"There was a problem, actually.")
            }
        }
    }

    /**
     * Both paths are made canonical, so .. segments and symbolic links are resolved before the
     * comparison. A separator is added to the base so that folder /a/books does not accept
     * /a/books2/x. An empty folder means the filesystem root.
     */
    private fun isWithinFolder(folder: String, path: String): Boolean {
        val base = File(if (folder.isEmpty()) "/" else folder).canonicalFile
        val target = File(path).canonicalFile
        val basePath = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        return target.path.startsWith(basePath)
    }

    /**
     * Throws IllegalStateException when called on the main thread, after logging the function name
     * to Crashlytics. Every public network method here starts with this check, so a UI-thread
     * caller fails at once instead of blocking on a request.
     */
    private fun stayOffOfTheMainThread(function: String) {
        if(Looper.getMainLooper().thread == Thread.currentThread()) {
            val msg = "Function '$function' was called on the main thread"
            FirebaseCrashlytics.getInstance().log("E/${TAG}: "+msg)
            throw IllegalStateException(msg)
        }
    }

    companion object {

        private val TAG = "ARK.[ServerAccess]"

        /**
         * Preferences key under which the colon-joined session text is stored in the
         * viewerPreferences file.
         */
        const private val KEY_SESSION_DATA = "sessionData"

        const val  BUILD_WITH_STAGING_SERVER = false

        /** Scheme and host[:port] of the book service; the system property ark.server.base overrides it. */
        private val baseUrl get() = System.getProperty("ark.server.base") ?: "https://api.reader.example"
        /**
         * The two dated path prefixes. api serves signed calls; secure serves calls made without a
         * session, such as login, register, password reset and address lookup.
         */
        private val apiVersion = "api/2012/04"
        private val secureApiVersion = "secure/2012/04"


        /**
         * These are getters, not stored values, so each read rebuilds them from the current base.
         */
        val HELP_MENU_URL get() = baseUrl + "/awh/help"

        val DROPBOX_URL get() = baseUrl + "/" + apiVersion + "/dropbox"

        /**
         * Looks only at the active network. No connectivity service or no active network gives
         * false, and so does a network that exists but is not connected. It does not test whether
         * the server can be reached.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            return null != activeNetworkInfo && activeNetworkInfo.isConnected
        }

        /**
         * Joins base, prefix and method with slashes: method last_read/X with secure false gives
         * <base>/api/2012/04/last_read/X. The method text is added as it is, so callers encode
         * path parts themselves.
         */
        private fun buildUrlForApi12(method: CharSequence, secure: Boolean): String {
            val url = StringBuilder()
            if (secure) {
                url.append(baseUrl).append("/")
                    .append(secureApiVersion).append("/")
                    .append(method)
            } else {
                url.append(baseUrl).append("/")
                    .append(apiVersion).append("/")
                    .append(method)
            }
            return url.toString()
        }

        /**
         * Places the method under awh/2021 on the base, outside both dated prefixes.
         */
        private fun awh21Url(method: CharSequence): String {
            return baseUrl + "/awh/2021/" + method
        }

        /**
         * Base and method only, used for the awh and dropbox routes that sit outside the dated
         * prefixes.
         */
        private fun buildBareUrl(method: CharSequence): String {
            return baseUrl + "/" +
                    method
        }

        /**
         * Two lowercase hex digits per byte, high half first. The mask after the shift matters for
         * negative bytes: for 0xA7, toInt gives -89 and the shift gives -6. Masking that with 0xf
         * gives 10, so the digits are a then 7.
         */
        private fun toHex(bytes: ByteArray): String {
            val hex = StringBuilder()
            for (b in bytes) {
                hex.append("0123456789abcdef"[b.toInt() shr 4 and 0xf])
                hex.append("0123456789abcdef"[b.toInt() and 0xf])
            }
            return hex.toString()
        }

        /**
         * HMAC-SHA1 of data under secret, both taken as UTF-8 bytes, returned as hex. A missing
         * algorithm or a rejected key gives null, which uploadFirebaseToken treats as a reason to
         * send nothing.
         */
        private fun hmacFromStringAndSecret(data: String, secret: String): String? {
            return try {
                val key = secret.toByteArray()
                val secretKey = SecretKeySpec(key, "HmacSHA1")
                val mac: Mac = Mac.getInstance("HmacSHA1")
                mac.init(secretKey)
                val bytes = mac.doFinal(data.toByteArray())
                toHex(bytes)
            } catch (ex: NoSuchAlgorithmException) {
                null
            } catch (ex: InvalidKeyException) {
                null
            }

        }
    }

}

package no.quarivik.ebok.arkvennaccess

/**
 * User session object for the connection with the server
 */
data class UserSession(
        val sessionKey: String,
        val sessionSecret: String,
        var requestCount: Long
)

/*
 * Builds an authorization string for a user session by signing the session key and request count
 * with HMAC-SHA1, keyed by the session secret. generate calls calcHmac, which builds the signed
 * message and passes the digest bytes to toHex for lowercase hex encoding. The result has the form
 * key=…, reqno=…, hmac=….
 */
package no.quarivik.ebok.arkvennaccess

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import no.quarivik.ebok.util.HLog

object AuthToken {

    fun generate(session: UserSession): String {
        val hmac = calcHmac(session.sessionKey, session.requestCount, session.sessionSecret)
        return "key=" + session.sessionKey + ", reqno=" + session.requestCount + ", hmac=" + hmac
    }


    private fun calcHmac(sessionKey: String, requestNumber: Long, secret: String?): String? {
        // Format for input key looks like this:
        //   <key>sessionKey</key>
        //   <reqno>0</reqno>
        //
        val encryptDest = "<key>" + sessionKey + "</key><reqno>" + requestNumber + "</reqno>"
        try {
            val keySpec = SecretKeySpec(secret!!.toByteArray(Charsets.UTF_8), "HmacSHA1")
            val hmac = Mac.getInstance("HmacSHA1")
            hmac.init(keySpec)
            val rawAuth = hmac.doFinal(encryptDest.toByteArray(Charsets.UTF_8))
            return toHex(rawAuth)
        } catch (e: NoSuchAlgorithmException) {
            HLog.e(TAG, e.message)
        } catch (e: InvalidKeyException) {
            HLog.e(TAG, e.message)
        }
        // Reached only after a logged algorithm or key error; a null secret throws at the !!
        // instead of returning here.
        return null
    }


    private fun toHex(bytes: ByteArray): String? {
        val sb = StringBuilder()
        for (b in bytes) {
            // Sign extension is masked away: byte 0xAB is int -85 (0xFFFFFFAB), so shr 4 then and
            // 0x0f gives 0xA ('a'), and the low nibble gives 'b'.
            sb.append("0123456789abcdef"[b.toInt() shr 4 and 0x0f])
            sb.append("0123456789abcdef"[b.toInt() and 0x0f])
        }
        return sb.toString()
    }

    private const val TAG = "ARK.[AuthToken]"
}

/*
 * Collects a new user's details, checks them and registers the user with the server, optionally
 * with an address picked from a server lookup. Both server calls run on the application's cached
 * thread pool and hand back to the UI thread through runOnUiThread, where the status line shows
 * progress or the failure. The picked address is kept in selectedAddress and sent with the
 * registration.
 */
package no.quarivik.ebok

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import no.quarivik.ebok.arkvennaccess.ServerAccess
import org.json.JSONException
import org.json.JSONObject

/**
 * The new-user form. "Finn adresse" looks up the addresses for the name and postnummer and lets
 * the user pick one in SelectAddressListActivity; "Registrer" registers the user with the server
 * and returns RESULT_OK with the extra "logindata_string", a JSON object {"email", "password"}
 * that AccountActivity logs in with.
 */
class NewUserActivity : Activity() {

    private lateinit var serverAccess: ServerAccess
    /**
     * Set only when the picker returns a parsable JSON object; otherwise it stays null and
     * registration sends a null "address".
     */
    private var selectedAddress: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_new_user)
        serverAccess = (application as ArkLeserApplication).serverAccess
        findViewById<View>(R.id.app_new_user_find_address).setOnClickListener { findAddress() }
        findViewById<View>(R.id.app_new_user_register).setOnClickListener { register() }
    }

    /**
     * Trimmed, so a field of only spaces counts as empty in the checks below.
     */
    private fun field(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private fun showMessage(message: String) {
        findViewById<TextView>(R.id.app_new_user_message).text = message
    }

    /** The server's reason for the last failure, or the given text when it gave none. */
    private fun failureMessage(fallback: Int): String = when {
        // The network check comes first, so a missing network wins over any reason text the server
        // left.
        serverAccess.lastErrorCode == ServerAccess.ErrorCode.NO_NETWORK -> getString(R.string.no_network_access)
        serverAccess.lastErrorReason.isNullOrBlank() -> getString(fallback)
        else -> serverAccess.lastErrorReason!!
    }

    private fun findAddress() {
        // Trimmed after joining, so "Kari" with an empty last name gives "Kari", and two empty
        // fields give "" and stop here.
        val name = "${field(R.id.app_new_user_first_name)} ${field(R.id.app_new_user_last_name)}".trim()
        val zip = field(R.id.app_new_user_zip)
        if (name.isEmpty() || zip.isEmpty()) {
            showMessage(getString(R.string.app_new_user_name_and_zip_needed))
            return
        }
        showMessage(getString(R.string.app_new_user_working))
        ArkLeserApplication.cachedThreadPool.execute {
            val addresses = serverAccess.addressLookup(name, zip, applicationContext)
            runOnUiThread {
                when {
                    // Null means the lookup itself failed, so the server's reason is shown; an
                    // empty array means it found no match.
                    addresses == null -> showMessage(failureMessage(R.string.app_new_user_no_addresses_found))
                    addresses.length() == 0 -> showMessage(getString(R.string.app_new_user_no_addresses_found))
                    else -> {
                        showMessage("")
                        startActivityForResult(Intent(this, SelectAddressListActivity::class.java)
                            .putExtra("addresses_string", addresses.toString()), SELECT_ADDRESS_REQUEST)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and a cancelled picker leave any earlier selection in place.
        if (requestCode != SELECT_ADDRESS_REQUEST || resultCode != RESULT_OK) return
        val address = try {
            // A missing extra returns through the elvis operator, and bad JSON returns in the
            // catch, both keeping the earlier address.
            JSONObject(data?.getStringExtra("address_string") ?: return)
        } catch (e: JSONException) {
            return
        }
        selectedAddress = address
        val street = listOf("gatenavn", "husnummer", "oppgang").map { address.optString(it) }.filter { it.isNotEmpty() }
        val place = listOf("postnummer", "poststed").map { address.optString(it) }.filter { it.isNotEmpty() }
        // Empty parts are dropped, so "Storgata", "5", "", "0155", "Oslo" shows "Storgata 5, 0155
        // Oslo", with no stray space or comma.
        findViewById<TextView>(R.id.app_new_user_address).text =
            listOf(street.joinToString(" "), place.joinToString(" ")).filter { it.isNotEmpty() }.joinToString(", ")
    }

    private fun register() {
        val firstName = field(R.id.app_new_user_first_name)
        val lastName = field(R.id.app_new_user_last_name)
        val email = field(R.id.app_new_user_email)
        // Not trimmed, unlike the other fields, so spaces belong to the password and must match
        // the repeat exactly.
        val password = findViewById<EditText>(R.id.app_new_user_password).text.toString()
        // Checks run in order and the first failure shows its message and stops: empty fields,
        // then the email pattern, then the repeat.
        when {
            firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty() ->
                return showMessage(getString(R.string.app_new_user_fields_needed))
            !isValidEmail(email) -> return showMessage(getString(R.string.new_user_invalid_email))
            password != findViewById<EditText>(R.id.app_new_user_password_again).text.toString() ->
                return showMessage(getString(R.string.app_new_user_passwords_differ))
        }
        // The postnummer is read again at registration, so an edit after the lookup is what gets
        // sent.
        val userData = hashMapOf<String, Any?>(
            "firstName" to firstName,
            "lastName" to lastName,
            "email" to email,
            "password" to password,
            "phone" to field(R.id.app_new_user_phone),
            "postnummer" to field(R.id.app_new_user_zip),
            "address" to selectedAddress,
        )
        showMessage(getString(R.string.app_new_user_working))
        ArkLeserApplication.cachedThreadPool.execute {
            serverAccess.registerNewUser(userData, applicationContext)
            runOnUiThread {
                // Success is read from the error code ServerAccess holds after the call.
                if (serverAccess.lastErrorCode == ServerAccess.ErrorCode.SUCCESS) {
                    val loginData = JSONObject().put("email", email).put("password", password)
                    setResult(RESULT_OK, Intent().putExtra("logindata_string", loginData.toString()))
                    finish()
                } else {
                    showMessage(failureMessage(R.string.app_new_user_failed))
                }
            }
        }
    }

    companion object {
        /**
         * Only matches the picker's result in onActivityResult.
         */
        private const val SELECT_ADDRESS_REQUEST = 11

        /**
         * JvmStatic lets Java code call it on the class; the whole string must match Android's
         * email pattern.
         */
        @JvmStatic
        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}

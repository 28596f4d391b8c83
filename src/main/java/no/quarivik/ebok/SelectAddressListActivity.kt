/*
 * Shows a list of addresses passed in as a JSON array string under the "addresses_string" extra,
 * and returns the one the user taps. onCreate parses the array and builds one display map per
 * element, holding a name line and an address line. It hands the maps to the inner adapter, which
 * binds them into each row's two text views. Row i and array element i line up because a map is
 * added for every element, even when reading that element fails. A tap looks up the JSON object at
 * the tapped position, and selectAddressAndFinish returns it as text under the "address_string"
 * extra with RESULT_OK.
 */
package no.quarivik.ebok

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.HashMap

import no.quarivik.ebok.util.HLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SelectAddressListActivity : Activity() {
    /**
     * Holds the parsed input so the click handler can return the original object for a row, not
     * the display text. It stays null when the extra is absent.
     */
    private var jsonAddressArray: JSONArray? = null
    /**
     * Set by the click handler just before selectAddressAndFinish reads it. If the lookup throws,
     * it keeps its earlier value, which is null on a first tap.
     */
    private var selectedAddressJSON: JSONObject? = null
    /**
     * Reuses a recycled row view when one is passed in and otherwise inflates a new one. It fills
     * the view from the map's NAME_KEY and STREET_KEY entries. If the item is null, a recycled row
     * keeps whatever text it showed before.
     */
    inner class AddressArrayAdapter<T : HashMap<String?, String?>?>(context: Context, objects: List<T?>) :
        ArrayAdapter<T?>(context, R.layout.selectable_address_item, objects) {
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var convertView = view
            if (convertView == null) {
                val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                convertView = layoutInflater?.inflate(R.layout.selectable_address_item, null)
            }
            if (convertView != null) {
                val map = getItem(position)
                if (map != null) {
                    val name = convertView.findViewById<TextView>(R.id.select_address_item_name)
                    val address = convertView.findViewById<TextView>(R.id.select_address_item_address)
                    name.text = map[NAME_KEY]
                    address.text = map[STREET_KEY]
                }
            }
            return convertView!!
        }
    }

    private var firebaseAnalytics: FirebaseAnalytics? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_address_list)
        firebaseAnalytics = Firebase.analytics
        val jsonAddressArrayString = intent.getStringExtra("addresses_string")
        var addressesFromServer: MutableList<HashMap<String?, String?>> = ArrayList()
        if (jsonAddressArrayString != null) {
            // Malformed input falls back to an empty array, so the screen opens with an empty list
            // instead of throwing.
            jsonAddressArray = try {
                JSONArray(jsonAddressArrayString)
            } catch (e: JSONException) {
                JSONArray("[]")
            }
            val addressCount = jsonAddressArray!!.length()
            for (i in 0 until addressCount) {
                var givenName: String? = null
                var surName: String? = null
                var street: String? = null
                var houseNo: String? = null
                var block: String? = null
                // Each field is read only when its key is present. On a JSONException, fields read
                // before the failure keep their values and the rest stay null, and the row is
                // still added below.
                try {
                    val singleAddressParsed = jsonAddressArray!!.getJSONObject(i)
                    if (singleAddressParsed.has("givenName")) {
                        givenName = singleAddressParsed.getString("givenName")
                    }
                    if (singleAddressParsed.has("surName")) {
                        surName = singleAddressParsed.getString("surName")
                    }
                    if (singleAddressParsed.has("gatenavn")) {
                        street = singleAddressParsed.getString("gatenavn")
                    }
                    if (singleAddressParsed.has("husnummer")) {
                        houseNo = singleAddressParsed.getString("husnummer")
                    }
                    if (singleAddressParsed.has("oppgang")) {
                        block = singleAddressParsed.getString("oppgang")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val dataToDisplay = HashMap<String?, String?>()
                // Given name and surname are joined with one space only when both exist. For
                // example, "A" and "B" give "A B", and a surname alone gives "B".
                var name = ""
                if (givenName != null) {
                    name = givenName
                }
                if (surName != null) {
                    if (name.isNotEmpty()) {
                        name += " "
                    }
                    name += surName
                }
                // Street, house number and block are joined into one line. The house number always
                // gets a leading space: street "S", number "5" and block "C" give "S 5 C", while
                // number "5" alone gives " 5".
                var addressToDisplay = ""
                if (street != null) {
                    addressToDisplay = street
                }
                if (houseNo != null) {
                    addressToDisplay += " $houseNo"
                }
                if (block != null) {
                    if (addressToDisplay.isNotEmpty()) {
                        addressToDisplay += " "
                    }
                    addressToDisplay += block
                }
                dataToDisplay[NAME_KEY] = name
                dataToDisplay[STREET_KEY] = addressToDisplay
                addressesFromServer.add(dataToDisplay)
            }
        }
        val selectArrayAdapter = AddressArrayAdapter(this, addressesFromServer)
        val selectList = findViewById<ListView>(R.id.select_address_list)
        if (selectList != null) {
            selectList.adapter = selectArrayAdapter
            // The row position is used directly as the index into jsonAddressArray, which relies
            // on the one-map-per-element rule above.
            selectList.onItemClickListener = OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                try {
                    selectedAddressJSON = jsonAddressArray!!.getJSONObject(position)
                } catch (e: JSONException) {
                    HLog.w(
                        TAG,
                        "Couldn't parse get selected address from json ...",
                        e
                    )
                }
                // Runs even when the lookup threw, so the activity finishes with RESULT_OK in
                // every case.
                selectAddressAndFinish()
            }
        } else {
            HLog.d(TAG, "did not find listView...")
        }
    }

    private fun selectAddressAndFinish() {
        val selectedAddressIntent = Intent()
        // The selected object goes back as JSON text. The extra is null if no object was set.
        selectedAddressIntent.putExtra("address_string", selectedAddressJSON?.toString())
        setResult(RESULT_OK, selectedAddressIntent)
        finish()
    }

    /**
     * NAME_KEY and STREET_KEY are written by onCreate and read by the adapter, so the two must
     * match.
     */
    companion object {
        private const val NAME_KEY = "name"
        private const val STREET_KEY = "street"
        private const val TAG = "ARK.[SlctAddrActivity]"
    }
}

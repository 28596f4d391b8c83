/*
 * Pairs a vendor id with an auth token and makes the pair Parcelable, so it can be passed between
 * Android components.
 */
package no.quarivik.ebok.arkvennaccess

import android.os.Parcel
import android.os.Parcelable

data class DeviceActivationToken(
    val vendorId: String,
    val authToken: String
) : Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<DeviceActivationToken> {
            // Reads the two strings in the same order writeToParcel writes them; a null string
            // throws at the !!.
            override fun createFromParcel(parcel: Parcel) = DeviceActivationToken(
                parcel.readString()!!,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<DeviceActivationToken?>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vendorId)
        parcel.writeString(authToken)
    }

}

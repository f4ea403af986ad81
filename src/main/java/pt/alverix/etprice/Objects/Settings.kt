/*
 * Holds a business's profile, contact details and currency formatting settings. Parceling carries
 * only the currency code, decimal places and separator, so the lateinit fields must be assigned
 * again after unparceling before anything reads them.
 */
package pt.alverix.etprice.Objects

import android.os.Parcel
import android.os.Parcelable

class Settings() : Parcelable {

    lateinit var businessId: String
    lateinit var businessType: String
    lateinit var businessName: String
    lateinit var businessTagline: String
    lateinit var businessDescription: String
    lateinit var businessLogo: String
    lateinit var businessColor: String
    lateinit var facebook: String
    lateinit var instagram: String
    var currency: String = "EUR"
    lateinit var language: String
    var currencyDecSeparator = ","
    var currencyDecPlaces: Int = 2

    var acceptingOrders = false

    lateinit var address: String
    lateinit var city: String
    lateinit var zipcode: String
    lateinit var country: String
    lateinit var taxNumber: String
    lateinit var mobile: String
    lateinit var phone: String
    lateinit var email: String

    // Only the currency settings are carried through the parcel
    constructor(parcel: Parcel) : this() {
        // Reads in the same order writeToParcel writes: string, int, string.
        currency = parcel.readString()!!
        currencyDecPlaces = parcel.readInt()
        currencyDecSeparator = parcel.readString()!!
    }

    /**
     * Only GBP and CHF have their own symbols, so "GBP" gives "£" while any other code, even
     * "USD", gives "€".
     */
    val currencySymbol: String get() {
        when (currency){
            "GBP" -> return "£"
            "CHF" -> return "Fr."
            else -> return "€"
        }
    }
    /**
     * Android looks up this CREATOR to rebuild Settings from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Settings> {
        override fun createFromParcel(parcel: Parcel): Settings {
            return Settings(parcel)
        }

        override fun newArray(size: Int): Array<Settings?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Changing this write order means changing the parcel constructor's read order too.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currency)
        parcel.writeInt(currencyDecPlaces)
        parcel.writeString(currencyDecSeparator)
    }

    override fun describeContents(): Int {
        return 0
    }
}

/*
 * Holds one product family and moves it between Android components as a Parcelable, with identity
 * resting on the code alone. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Neither the parcel nor copyFrom carries the products list, so an
 * unparcelled or copied family has products null.
 */
package pt.alverix.etprice.Objects

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class Family() : Parcelable {

    var name = ""
    var code = ""
    var id = -1
    var order = 0
    var unavailable = false
    var highlight = false

    var products: ArrayList<Product>? = null

    /**
     * Reads id, code, name, order, then the two flags as bytes. Any change to writeToParcel's
     * order must be mirrored here, and a null string in the parcel throws at the !!.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        code = parcel.readString()!!
        name = parcel.readString()!!
        order = parcel.readInt()
        unavailable = parcel.readByte().toInt() != 0
        highlight = parcel.readByte().toInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeInt(order)
        parcel.writeByte(if (unavailable) 1 else 0)
        parcel.writeByte(if (highlight) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        // Two families are equal when their codes match, even if id or name differ; any non-Family
        // value falls back to identity.
        return if (other is Family) other.code == code else super.equals(other)
    }

    // Built from the code alone, as equals is, so equal families hash alike.
    override fun hashCode(): Int {
        return code.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object CREATOR : Parcelable.Creator<Family> {
        fun copyFrom(family: Family): Family {
            return Family().apply {
                id = family.id
                code = family.code
                name = family.name
                order = family.order
                unavailable = family.unavailable
                highlight = family.highlight
            }
        }

        override fun createFromParcel(parcel: Parcel): Family {
            return Family(parcel)
        }

        override fun newArray(size: Int): Array<Family?> {
            return arrayOfNulls(size)
        }
    }

}

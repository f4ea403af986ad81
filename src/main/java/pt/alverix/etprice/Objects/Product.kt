/*
 * Product data that Android can pass between components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the fields in one fixed order, and CREATOR rebuilds instances from a
 * parcel. Equality and hashing use only code and familyId.
 */
package pt.alverix.etprice.Objects

import android.os.Parcel
import android.os.Parcelable

class Product() : Parcelable{
    var id = -1
    var name = ""
    var unit = ""
    var image = ""
    var code = ""
    var currentPrice: Double = 0.0
    var promoPrice: Double = 0.0
    var vatRate: Double = 0.0
    var stock = 0
    var order  = 0
    var unavailable  = false
    var familyId  = 0

    /**
     * Reads must follow writeToParcel's exact order: id, code, name, unit, image, three doubles,
     * stock, order, the unavailable byte, familyId. Changing one side alone shifts every later
     * field. The !! throws if a string reads back as null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        code = parcel.readString()!!
        name = parcel.readString()!!
        unit = parcel.readString()!!
        image = parcel.readString()!!
        currentPrice = parcel.readDouble()
        promoPrice = parcel.readDouble()
        vatRate = parcel.readDouble()
        stock = parcel.readInt()
        order = parcel.readInt()
        // The boolean travels as a byte: 1 for true, 0 for false.
        unavailable = parcel.readByte() != 0.toByte()
        familyId = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(unit)
        parcel.writeString(image)
        parcel.writeDouble(currentPrice)
        parcel.writeDouble(promoPrice)
        parcel.writeDouble(vatRate)
        parcel.writeInt(stock)
        parcel.writeInt(order)
        parcel.writeByte(if (unavailable) 1 else 0)
        parcel.writeInt(familyId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two products with the same code and family are equal even if their name or prices differ.
     * Any other object falls back to the default equality.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Product)
            other.code == code && other.familyId == familyId
        else
            super.equals(other)
    }

    // Built from the same fields as equals, so equal products hash alike.
    override fun hashCode(): Int {
        // Example: code "A" has hash 65; with familyId 2 this gives 31*65+2 = 2017.
        return 31 * code.hashCode() + familyId
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            return Product(parcel)
        }

        /**
         * Every slot of the returned array starts as null.
         */
        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}

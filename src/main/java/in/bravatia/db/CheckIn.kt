/*
 * Holds one place check-in as a data class. Its generated equality, hashing and copy cover only
 * the eight primary-constructor properties, while `id` and `checkInID` are mutable body fields
 * that the secondary constructors fill in. It moves between Android components as a Parcelable:
 * `writeToParcel` writes fields in a fixed order, and the parcel constructor reads them back in
 * that same order.
 */
package `in`.bravatia.db

import android.os.Parcel
import android.os.Parcelable

/**
 * A place check-in.
 * `id` and `checkInID` are -1 when unset.
 */

data class CheckIn(
    val placeId: String,
    val placeName: String,
    val latitude: Double,
    val longitude: Double,
    val photoUri: String,
    val comment: String,
    val timestamp: Long,
    val storedInServer: Boolean
)
: Parcelable {
    /**
     * Declared outside the primary constructor, so `equals`, `hashCode`, `toString` and `copy`
     * ignore it; two check-ins differing only here compare equal.
     */
    var id: Long = -1

    var checkInID: Long = -1

    constructor(
        id: Long,
        placeId: String,
        placeName: String,
        latitude: Double,
        longitude: Double,
        photoUri: String,
        comment: String,
        timestamp: Long,
        storedInServer: Boolean,
        checkInID: Long
    ) : this(
        placeId, placeName, latitude, longitude,photoUri, comment,
        timestamp, storedInServer
    ) {
        this.id = id
        this.checkInID = checkInID
    }
    /**
     * Sets only `checkInID`, leaving `id` at -1.
     */
    constructor(
        placeId: String,
        placeName: String,
        latitude: Double,
        longitude: Double,
        photoUri: String,
        comment: String,
        timestamp: Long,
        storedInServer: Boolean,
        checkInID: Long
    ) : this(
        placeId, placeName, latitude, longitude,photoUri, comment,
        timestamp, storedInServer
    ) {
        this.checkInID = checkInID
    }

    /**
     * Reads must follow `writeToParcel`'s order exactly; each `!!` throws if that string slot was
     * written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    ) {
        id = parcel.readLong()
        checkInID = parcel.readLong()
    }


    companion object CREATOR : Parcelable.Creator<CheckIn> {
        override fun createFromParcel(parcel: Parcel): CheckIn {
            return CheckIn(parcel)
        }

        override fun newArray(size: Int): Array<CheckIn?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placeId)
        parcel.writeString(placeName)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(photoUri)
        parcel.writeString(comment)
        parcel.writeLong(timestamp)
        // Stores the Boolean as 1 or 0; reading treats any nonzero byte as true.
        parcel.writeByte(if (storedInServer) 1 else 0)
        parcel.writeLong(id)
        parcel.writeLong(checkInID)
    }

    /**
     * Returns 0 because only strings, doubles, longs and a byte are written, with no file
     * descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}

package com.meldalin.sdk.api.response

import android.os.Parcel
import android.os.Parcelable

/**
 * A saved way to pay. customerId "Checkout" marks a Checkout.com card; marker ids such as
 * "GooglePay", "IdealPayment123" and "BanContact123" stand for the wallet routes.
 */
data class PaymentMethod(
    val id: String,
    val customerId: String? = null,
    val brand: String? = null,
    val last4: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(customerId)
        parcel.writeString(brand)
        parcel.writeString(last4)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentMethod> {
            override fun createFromParcel(parcel: Parcel) =
                PaymentMethod(parcel.readString() ?: "", parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
        }
    }
}

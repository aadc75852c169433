/*
 * Holds the checkout's merchant, payer, amount, donation and pay-mode data, with the nested
 * mappings and their fee slabs; writeToParcel and CREATOR form a round trip through one string, so
 * the whole tree crosses an Intent or Bundle without per-field parcel code.
 */
package com.sabpaisa.gateway.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The checkout's details from getPaymodeDetails. Parcelled as its JSON text.
 */
class PaymentDetailsModel(
    val clientId: Int?,
    val clientCode: String?,
    val clientName: String?,
    val clientTxnid: String?,
    val amountType: String?,
    val requestAmount: Double?,
    var donationAmount: Double?,
    var payerName: String?,
    var payerEmail: String?,
    var payerMobNumber: String?,
    val donationFlag: Boolean?,
    val donationList: ArrayList<DonationData>?,
    val donationSelectedIndex: ArrayList<Int>?,
    val isVpaVerify: Boolean?,
    val activeMapping: ArrayList<ActiveMapping>?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Gson serialises the nested lists too, so one string is the only thing written;
        // createFromParcel must read exactly that one string back.
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<PaymentDetailsModel> {
        /**
         * Gson creates the object without calling the constructor, so it holds just what the JSON
         * text held.
         */
        override fun createFromParcel(source: Parcel): PaymentDetailsModel =
            Gson().fromJson(source.readString(), PaymentDetailsModel::class.java)

        override fun newArray(size: Int): Array<PaymentDetailsModel?> = arrayOfNulls(size)
    }
}

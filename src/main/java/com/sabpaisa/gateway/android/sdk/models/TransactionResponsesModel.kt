/*
 * Every property defaults to null, so a result can be built from whichever fields a source
 * supplies: transactionOf in SabPaisaActivity copies the status answer's 21 fields and leaves the
 * twenty udf fields null. Amounts stay strings such as "500.00", and status is compared without
 * regard to case where the outcome is chosen.
 */
package com.sabpaisa.gateway.android.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The result of a payment as the caller receives it. The property names are the query-parameter
 * names of the callback URL. Parcelled as its JSON text.
 */
class TransactionResponsesModel(
    val payerName: String? = null,
    val payerEmail: String? = null,
    val payerMobile: String? = null,
    val clientTxnId: String? = null,
    val payerAddress: String? = null,
    val paymentMode: String? = null,
    val bankName: String? = null,
    val amount: String? = null,
    val paidAmount: String? = null,
    val amountType: String? = null,
    val clientCode: String? = null,
    val status: String? = null,
    val statusCode: String? = null,
    val challanNumber: String? = null,
    val sabpaisaMessage: String? = null,
    val bankMessage: String? = null,
    val bankErrorCode: String? = null,
    val sabpaisaErrorCode: String? = null,
    val bankTxnId: String? = null,
    val sabpaisaTxnId: String? = null,
    val transDate: String? = null,
    val udf1: String? = null,
    val udf2: String? = null,
    val udf3: String? = null,
    val udf4: String? = null,
    val udf5: String? = null,
    val udf6: String? = null,
    val udf7: String? = null,
    val udf8: String? = null,
    val udf9: String? = null,
    val udf10: String? = null,
    val udf11: String? = null,
    val udf12: String? = null,
    val udf13: String? = null,
    val udf14: String? = null,
    val udf15: String? = null,
    val udf16: String? = null,
    val udf17: String? = null,
    val udf18: String? = null,
    val udf19: String? = null,
    val udf20: String? = null
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Gson leaves null properties out of the text by default; they are null again after
        // reading back, so the round trip keeps every value.
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<TransactionResponsesModel> {
        /**
         * Reads the single string that writeToParcel wrote; the two sides share no other layout.
         */
        override fun createFromParcel(source: Parcel): TransactionResponsesModel =
            Gson().fromJson(source.readString(), TransactionResponsesModel::class.java)

        override fun newArray(size: Int): Array<TransactionResponsesModel?> = arrayOfNulls(size)
    }
}

/*
 * Drives intent UPI payments through Retrofit calls that report back through ResultCallback.
 * payWithIntentUpi builds a confirmation request from the payment details and sends it with
 * confirmIntentUpi. On success, IntentUpiConfirmationHandler copies the returned transaction
 * fields into the intent request, points the shared RetrofitProvider base URL at the returned
 * endpoint, then calls checkIntentUpi. requestEventApi and fetchPaymentStatus are separate single
 * calls. Each enqueued call answers through its own private Retrofit callback, which logs and maps
 * null bodies and network failures onto the ResultCallback.
 */
package app.api

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import app.callback.ResultCallback
import app.network.RetrofitProvider
import app.network.SabPaisaApi
import app.util.AppLogger
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.EventApiModelRequestModel
import com.sabpaisa.gateway.android.sdk.models.EventApiModelResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel
import java.util.TimeZone
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpiPaymentViewModel: ViewModel() {


    /**
     * Posts the event and passes a non-null body to the callback; if the provider returns no
     * Retrofit, the safe calls skip the request and no callback runs.
     */
    fun requestEventApi(eventApiModelRequestModel: EventApiModelRequestModel, iApiSuccessCallBack: ResultCallback<EventApiModelResponseModel>) {

        val retrofit = RetrofitProvider.getRetrofit()
        val apiInterface = retrofit?.create(SabPaisaApi::class.java)

        val eventApiCall = apiInterface?.trackPaymentEvent(eventApiModelRequestModel)
        eventApiCall?.enqueue(EventApiCallback(iApiSuccessCallBack))

    }

    /**
     * Uses the UPI Retrofit rather than the default one. IntentUpiCallback reports both a network
     * failure and an empty body as onSuccess(null), so callers must treat a null result as
     * failure.
     */
    fun checkIntentUpi(intentUpiRequestModel: IntentUpiRequestModel, iApiSuccessCallBack: ResultCallback<IntentUPIResponseModel?>) {

        val retrofit = RetrofitProvider.getUpiRetrofit()
        val apiInterface = retrofit?.create(SabPaisaApi::class.java)
        val call = apiInterface?.submitIntentUpi(intentUpiRequestModel, "")

        AppLogger.logRequest(call, Gson().toJson(intentUpiRequestModel))
        call?.enqueue(IntentUpiCallback(intentUpiRequestModel, iApiSuccessCallBack))
    }

    fun fetchPaymentStatus(
        paymentStatusModel: PaymentStatusModel,
        iApiSuccessCallBack: ResultCallback<PaymentStatusResponseModel>
    ) {
        // Status checks use a separate status Retrofit, and PaymentStatusCallback reports problems
        // through onFailure rather than a null success.
        val retrofit = RetrofitProvider.getStatusRetrofit()
        val sabPaisaApi = retrofit?.create(SabPaisaApi::class.java)
        val responseCall = sabPaisaApi?.getTxnStatus(paymentStatusModel)

        AppLogger.logRequest(responseCall, Gson().toJson(paymentStatusModel))



        responseCall?.enqueue(PaymentStatusCallback(paymentStatusModel, iApiSuccessCallBack))
    }

    fun payWithIntentUpi(
        intentUpiRequestModel: IntentUpiRequestModel,
        iApiSuccessCallBack: ResultCallback<IntentUPIResponseModel?>,
        paymentDetailsModel: PaymentDetailsModel?,
        upiMapping: ActiveMapping?
    ) {
        // paymentDetailsModel, its donationAmount and intentUpiRequestModel.txnAmount must be
        // non-null, and txnAmount must parse as a number, or this throws before any request is
        // sent.
        val creditCardRequest = buildCreditCardRequest(paymentDetailsModel!!, upiMapping)
        val totalAmount =
            java.lang.Double.parseDouble(intentUpiRequestModel.txnAmount!!) + paymentDetailsModel.donationAmount!!
        // Rounded to two decimal places
        creditCardRequest.paidAmount = (totalAmount * 100).roundToInt() / 100.0
        // The handler wraps the caller's callback, so the confirmation result feeds the second
        // request instead of reaching the caller directly.
        confirmIntentUpi(
            creditCardRequest,
            IntentUpiConfirmationHandler(intentUpiRequestModel, iApiSuccessCallBack),
            intentUpiRequestModel,
        )
    }

    // Copies the confirmed transaction details into the intent UPI request and submits it
    private inner class IntentUpiConfirmationHandler internal constructor(
        private val intentUpiRequest: IntentUpiRequestModel,
        private val intentUpiCallback: ResultCallback<IntentUPIResponseModel?>
    ) : ResultCallback<CreditCardResponse> {
        /**
         * Runs only after confirmIntentUpi returns a body; the server's values overwrite what the
         * caller put in the request, so the UPI call carries the confirmed transaction.
         */
        override fun onSuccess(result: CreditCardResponse) {
            AppLogger.logInfo(Gson().toJson(result))
            // When the response has no mid, a fixed fallback mid is used instead.
            intentUpiRequest.mid = if (result.mid != null) result.mid else "HDFC000000000645"
            intentUpiRequest.txnAmount = result.txnAmount.toString()
            intentUpiRequest.clientName = result.clientName
            intentUpiRequest.clientCode = result.clientCode
            intentUpiRequest.clientTxnId = result.clientTxnId
            intentUpiRequest.sabpaisaTxnId = result.sabpaisaTxnId
            // Both spTxnId and sabpaisaTxnId take the same response value.
            intentUpiRequest.spTxnId = result.sabpaisaTxnId
            intentUpiRequest.bankName = result.bankName
            intentUpiRequest.udf1 = result.udf1
            intentUpiRequest.udf2 = result.udf2
            intentUpiRequest.udf3 = result.udf3
            intentUpiRequest.udf4 = result.udf4
            intentUpiRequest.udf5 = result.udf5
            intentUpiRequest.udf6 = result.udf6
            intentUpiRequest.udf7 = result.udf7
            intentUpiRequest.udf8 = result.udf8
            intentUpiRequest.udf9 = result.udf9
            intentUpiRequest.udf10 = result.udf10
            // The base URL is set on the shared provider before checkIntentUpi fetches its
            // Retrofit; a slash is appended to epUrl because Retrofit base URLs must end in one.
            RetrofitProvider.setBaseUrl("${result.epUrl}/")
            checkIntentUpi(intentUpiRequest, intentUpiCallback)
        }

        /**
         * A failed confirmation skips the UPI call and reports onSuccess(null), the same signal
         * IntentUpiCallback uses for failure.
         */
        override fun onFailure(errorMessage: String?, error: Throwable?) {
            intentUpiCallback.onSuccess(null)
        }
    }

    private fun confirmIntentUpi(
        creditCardRequest: CreditCardRequest,
        iApiSuccessCallBack: ResultCallback<CreditCardResponse>,
        intentUpiRequestModel: IntentUpiRequestModel
        ) {

        // Confirmation goes through the default Retrofit, the same one requestEventApi uses.
        val retrofit = RetrofitProvider.getRetrofit()
        val sabPaisaApi = retrofit?.create(SabPaisaApi::class.java)
        val responseCall = sabPaisaApi?.confirmIntentUpi(creditCardRequest)

        AppLogger.logRequest(responseCall, Gson().toJson(creditCardRequest))
        responseCall?.enqueue(CreditCardCallback(creditCardRequest, iApiSuccessCallBack))

    }

    private class CreditCardCallback internal constructor(
        private val creditCardRequest: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        /**
         * If the throwable or its message is null, the string "null" is passed on, because
         * toString is called on a nullable value.
         */
        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }

        override fun onResponse(
            call: Call<CreditCardResponse>,
            response: Response<CreditCardResponse>
        ) {
            // A non-null body goes to onSuccess. A null body, which Retrofit gives for non-2xx
            // responses, is logged with the request JSON and reported as onFailure with an empty
            // message.
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(creditCardRequest))
                callback.onFailure("", null)
            }
        }
    }




    private fun buildCreditCardRequest(
        paymentDetailsModel: PaymentDetailsModel,
        selectedActiveMapping:ActiveMapping?
    ): CreditCardRequest {
        // Screen size comes from system resources rather than an Activity, so it reflects the
        // whole display.
        val w = Resources.getSystem().displayMetrics.widthPixels
        val h = Resources.getSystem().displayMetrics.heightPixels
        // Arguments are positional and must match the CreditCardRequest constructor order. The
        // last argument joins fixed text, height, width and the time zone ID; for example, a
        // 1080x2400 screen in Asia/Kolkata gives "English|NA|2400|1080|Asia/Kolkata".
        return CreditCardRequest(paymentDetailsModel.clientId?.toLong(),
            0.0,
            null,
            paymentDetailsModel.clientTxnid,
            paymentDetailsModel.clientName,
            paymentDetailsModel.clientCode,
            paymentDetailsModel.requestAmount,
            paymentDetailsModel.payerEmail,
            paymentDetailsModel.payerMobNumber,
          paymentDetailsModel.amountType,
            selectedActiveMapping?.paymode, selectedActiveMapping?.endpoint,
            SabPaisaActivity.deviceInfo.deviceId,
            "Android", null,
            false, paymentDetailsModel.donationAmount, "English|NA|$h|$w|" + TimeZone.getDefault().id
        )
    }

    private class IntentUpiCallback internal constructor(
        private val intentUpiRequest: IntentUpiRequestModel,
        private val callback: ResultCallback<IntentUPIResponseModel?>
    ) : Callback<IntentUPIResponseModel> {
        override fun onFailure(call: Call<IntentUPIResponseModel>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onSuccess(null)
        }

        override fun onResponse(
            call: Call<IntentUPIResponseModel>,
            response: Response<IntentUPIResponseModel>
        ) {
            // A non-null body is delivered and then logged as a response; a null body is logged as
            // an API error and still delivered as onSuccess(null).
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logApiError(response, Gson().toJson(intentUpiRequest))
                callback.onSuccess(null)
            } else {
                AppLogger.logResponse(call, Gson().toJson(response.body()))
            }
        }
    }

    private class EventApiCallback(private val callBack: ResultCallback<EventApiModelResponseModel>) :
        Callback<EventApiModelResponseModel> {

        override fun onFailure(call: Call<EventApiModelResponseModel>, t: Throwable?) {

            callBack.onFailure(null, t)
        }

        override fun onResponse(
            call: Call<EventApiModelResponseModel>,
            response: Response<EventApiModelResponseModel>
        ) {
            // Only a non-null body is passed on, and network failures reach onFailure with no
            // message and no logging.
            val eventApiResponse = response.body()
            eventApiResponse?.let {
                callBack.onSuccess(it)
            }
        }
    }

    private class PaymentStatusCallback internal constructor(
        private val paymentStatus: PaymentStatusModel,
        private val callback: ResultCallback<PaymentStatusResponseModel>
    ) : Callback<PaymentStatusResponseModel> {
        override fun onFailure(call: Call<PaymentStatusResponseModel>, t: Throwable?) {

            AppLogger.logFailure(call, t)
            callback.onFailure(null, t)
        }

        override fun onResponse(
            call: Call<PaymentStatusResponseModel>,
            response: Response<PaymentStatusResponseModel>
        ) {
            // A null body is logged and reported with an empty message, while a network failure
            // passes a null message plus the throwable, so callers can tell the two apart.
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logApiError(response, Gson().toJson(paymentStatus))
                callback.onFailure("", null)
            }
        }
    }
}

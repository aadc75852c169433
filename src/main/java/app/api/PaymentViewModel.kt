/*
 * Sends payment requests to a payment gateway over Retrofit and turns each HTTP outcome into a
 * ResultCallback result. buildCreditCardRequest puts together the shared CreditCardRequest
 * payload, and each submit, fetch, confirm or validate method gets a Retrofit client from
 * RetrofitProvider, builds one call and enqueues it asynchronously. Most of these methods also log
 * the serialized request first. Each call has its own nested Callback that passes a parsed body to
 * onSuccess and sends a missing body or a transport failure to onFailure. The six transaction
 * callbacks share one error path that reads the error body as a CreditCardResponse to recover its
 * errorMessage. The ViewModel holds no fields; the only shared state touched here is the auth
 * token set on RetrofitProvider.
 */
package app.api

import android.content.res.Resources

import androidx.lifecycle.ViewModel

import app.callback.ResultCallback
import app.network.RetrofitProvider
import app.network.SabPaisaApi
import app.util.AppLogger

import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CardBrands
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody

import java.util.TimeZone

import kotlin.math.roundToInt

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no state, so every method can be called at any time and in any order. Results arrive only
 * through the ResultCallback passed in. When a RetrofitProvider factory returns null, the safe
 * calls skip the request and the callback is never invoked.
 */
class PaymentViewModel : ViewModel() {

    // Builds a card transaction request from the payment details, the selected payment mode and the screen size
    fun buildCreditCardRequest(
        paymentDetailsModel: PaymentDetailsModel,
        selectedActiveMapping: ActiveMapping?
    ): CreditCardRequest {
        // System resources give the whole display's pixel size without needing an Activity or
        // Context, which this ViewModel does not hold.
        val displayMetrics = Resources.getSystem().displayMetrics
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // Total including the donation, rounded to two decimals
        val totalInDouble = FinalCheckOutPageActivity.Amounts.getTotal()
        // donationAmount is force-unwrapped, so a null donation throws here before any request is
        // built. Scaling by 100 and rounding to an Int gives whole hundredths. For example, a
        // total of 100.456 plus a donation of 10.0 is 110.456, which becomes 11045.6, rounds to
        // 11046 and then divides back to 110.46.
        val roundTo: Int = (100.0 * (totalInDouble + paymentDetailsModel.donationAmount!!)).roundToInt()
        val total = roundTo.toDouble()  /100.0

        // Arguments are positional, so their order must match the CreditCardRequest constructor
        // exactly. The final string joins fixed fields, the screen height and width, and the time
        // zone id. On a 2340 by 1080 display in Asia/Kolkata it reads
        // "English|NA|2340|1080|Asia/Kolkata".
        return CreditCardRequest(
            paymentDetailsModel.clientId?.toLong(),
            total,
            null,
            paymentDetailsModel.clientTxnid,
            paymentDetailsModel.clientName,
            paymentDetailsModel.clientCode,
            paymentDetailsModel.requestAmount,
            paymentDetailsModel.payerEmail,
            paymentDetailsModel.payerMobNumber,
            paymentDetailsModel.amountType,
            selectedActiveMapping?.paymode,
            selectedActiveMapping?.endpoint,
            SabPaisaActivity.deviceInfo.deviceId,
            "Android",
            null,
            false,
            paymentDetailsModel.donationAmount,
            "English|NA|$height|$width|" + TimeZone.getDefault().id
        )
    }

    // Submits a card transaction request
    fun submitCreditCardPayment(
        creditCardRequest: CreditCardRequest,
        iApiSuccessCallBack: ResultCallback<CreditCardResponse>
    ) {
        // A new API instance is created from the card-transaction client on every call. Any null
        // in the chain leaves call null.
        val call = RetrofitProvider.creditCardRetrofit()
            ?.create(SabPaisaApi::class.java)
            ?.confirmCardTransaction(creditCardRequest)
        // The request is logged before it is enqueued, so the log entry exists even if the call
        // later fails.
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        // enqueue returns at once. The result reaches iApiSuccessCallBack later through
        // CreditCardCallback, which keeps the request only so it can be logged on error.
        call?.enqueue(CreditCardCallback(creditCardRequest, iApiSuccessCallBack))
    }

    /**
     * Maps a card transaction response to exactly one onSuccess or onFailure call.
     */
    class CreditCardCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(call: Call<CreditCardResponse>, response: Response<CreditCardResponse>) {
            // Retrofit fills body() only for successful HTTP responses. For error statuses it is
            // null and the raw payload is in errorBody().
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    // The error payload is parsed with the success model so that its errorMessage
                    // field can be reused. A null errorBody hits the !! and throws. Malformed JSON
                    // makes Gson throw. Both cases land in the catch below.
                    val errorResponse =
                        gson.fromJson(response.errorBody()?.string()!!, CreditCardResponse::class.java)
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    // A generic message is passed without a throwable, so the caller cannot tell a
                    // missing error body from an unparsable one.
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }

        }

        /**
         * Covers transport failures such as no connection or a timeout. t?.message.toString()
         * yields the text "null" when either the throwable or its message is null.
         */
        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }

    }

    /**
     * Looks up card details from a DebitCreditCardInfoRequest using the card-info client, which is
     * the same client that fetchCardBrands uses.
     */
    fun fetchDebitCardInfo(
        cardInfoRequest: DebitCreditCardInfoRequest,
        iApiSuccessCallBack: ResultCallback<DebitCreditCardInfoResponse>
    ) {
        val call = RetrofitProvider.cardRetrofit()
            ?.create(SabPaisaApi::class.java)
            ?.getCardInfoByBin(cardInfoRequest)
        AppLogger.logRequest(call, Gson().toJson(cardInfoRequest))
        // No request object is passed to this callback, so its error branch has nothing to log.
        call?.enqueue(DebitCardInfoCallback(iApiSuccessCallBack))
    }

    /**
     * Callback for the debit/credit card info request
     */
    class DebitCardInfoCallback(
        private val callback: ResultCallback<DebitCreditCardInfoResponse>
    ) : Callback<DebitCreditCardInfoResponse> {
        /**
         * Every response without a body, whatever its HTTP status, is reported with one fixed
         * invalid-card message, and the error body is never read.
         */
        override fun onResponse(call: Call<DebitCreditCardInfoResponse>, response: Response<DebitCreditCardInfoResponse>) {
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                callback.onFailure("The given card details are not valid.", null)
            }
        }

        /**
         * Transport failures are passed through with the throwable attached.
         */
        override fun onFailure(call: Call<DebitCreditCardInfoResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    /**
     * Uses the intent client, and passes an empty string as the second argument of
     * submitIntentUpi.
     */
    fun submitIntentUpiRequest(
        intentUpiRequestModel: IntentUpiRequestModel,
        iApiSuccessCallBack: ResultCallback<IntentUPIResponseModel>
    ) {
        val call =
            RetrofitProvider.intentRetrofit()
                ?.create(SabPaisaApi::class.java)
                ?.submitIntentUpi(intentUpiRequestModel, "")

        AppLogger.logRequest(call, Gson().toJson(intentUpiRequestModel))
        call?.enqueue(IntentUpiCallback(intentUpiRequestModel, iApiSuccessCallBack))
    }

    class IntentUpiCallback(
        private val request: IntentUpiRequestModel,
        private val callback: ResultCallback<IntentUPIResponseModel>
    ) : Callback<IntentUPIResponseModel> {
        override fun onResponse(
            call: Call<IntentUPIResponseModel>,
            response: Response<IntentUPIResponseModel>
        ) {
            response.body()?.let { callback.onSuccess(it) }

            // Unlike the card callbacks, this one does not parse the error body: it logs it and
            // reports failure with an empty message and no throwable. A successful body is logged
            // after onSuccess has already run.
            if (response.body() == null) {
                AppLogger.logApiError(response, Gson().toJson(request))
                callback.onFailure("", null)
            }else{
                AppLogger.logResponse(call, Gson().toJson(response.body()))
            }
        }

        override fun onFailure(call: Call<IntentUPIResponseModel>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    // Requests the supported card brands
    fun fetchCardBrands(iApiSuccessCallBack: ResultCallback<CardBrands>) {
        // This is one of only two request methods here that skip request logging.
        val call = RetrofitProvider.cardRetrofit()
            ?.create(SabPaisaApi::class.java)
            ?.getCardBrands()
        // If the callback sees a response without a body, neither onSuccess nor onFailure is
        // called.
        call?.enqueue(CardBrandsCallback(iApiSuccessCallBack))
    }

    /**
     * Callback for the supported card brands request
     */
    class CardBrandsCallback(
        private val callback: ResultCallback<CardBrands>
    ) : Callback<CardBrands> {
        /**
         * Only the success path is handled here, so an error status produces no result for the
         * caller.
         */
        override fun onResponse(call: Call<CardBrands>, response: Response<CardBrands>) {
            response.body()?.let { callback.onSuccess(it) }
        }

        override fun onFailure(call: Call<CardBrands>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    /**
     * The merchant id and secret key are sent as separate text/plain request bodies rather than as
     * a JSON model. That is why nothing is serialized or logged before the call.
     */
    fun initMerchant(iApiSuccessCallBack: ResultCallback<MerchantInitResponse>, merchantId : String, secretKey: String) {
        val merchantInitResponseCall = RetrofitProvider.merchantRetrofit()
            ?.create(SabPaisaApi::class.java)
            ?.initMerchant(
                merchantId.toRequestBody("text/plain".toMediaTypeOrNull()),
                secretKey.toRequestBody("text/plain".toMediaTypeOrNull())
            )
        merchantInitResponseCall?.enqueue(MerchantInitCallback(iApiSuccessCallBack))
    }

    /**
     * Callback for the merchant init request
     */
    class MerchantInitCallback(
        private val callback: ResultCallback<MerchantInitResponse>
    ) : Callback<MerchantInitResponse> {
        /**
         * A missing body gives an empty failure message. A present body is logged after onSuccess
         * has run.
         */
        override fun onResponse(
            call: Call<MerchantInitResponse>,
            response: Response<MerchantInitResponse>
        ) {
            response.body()?.let { callback.onSuccess(it) }

            if (response.body() == null) {
                callback.onFailure("", null)
            }else{
                AppLogger.logResponse(call, Gson().toJson(response.body()))
            }
        }

        /**
         * t is declared non-null here, so t.message is read without a safe call. A null message
         * still becomes the text "null".
         */
        override fun onFailure(call: Call<MerchantInitResponse>, t: Throwable) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t.message.toString(), t)
        }
    }

    /**
     * This is the only method here that changes RetrofitProvider state before making a call.
     */
    fun validateVpaId(
        token: String?,
        vpaRequest: VpaValidationUPiIdRequestBody,
        iApiSuccessCallBack: ResultCallback<VpaValidationUPiIdResponseBody>
    ) {
        // The token is set before vpaRetrofit() is called. A null token skips the call, so a token
        // set earlier is not cleared by this method.
        if (token != null) {
            RetrofitProvider.setAuthToken(token)
        }
        val call =
            RetrofitProvider.vpaRetrofit()
                ?.create(SabPaisaApi::class.java)
                ?.validateVpa(vpaRequest)
        AppLogger.logRequest(call, Gson().toJson(vpaRequest))
        // The request body is handed to the callback so it can be logged again if the response has
        // no body.
        call?.enqueue(VpaValidationCallback(vpaRequest, iApiSuccessCallBack))
    }

    /**
     * Callback for the UPI VPA (virtual payment address) validation request
     */
    class VpaValidationCallback(
        private val request: VpaValidationUPiIdRequestBody,
        private val callback: ResultCallback<VpaValidationUPiIdResponseBody>
    ) : Callback<VpaValidationUPiIdResponseBody> {
        /**
         * The error body is logged but not parsed, so the caller gets an empty message and no
         * throwable for any error status.
         */
        override fun onResponse(
            call: Call<VpaValidationUPiIdResponseBody>,
            response: Response<VpaValidationUPiIdResponseBody>
        ) {
            response.body()?.let { callback.onSuccess(it) }

            if (response.body() == null) {
                AppLogger.logApiError(response, Gson().toJson(request))
                callback.onFailure("", null)
            }
        }

        override fun onFailure(call: Call<VpaValidationUPiIdResponseBody>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    /**
     * Sends the same CreditCardRequest payload to the cash transaction endpoint. Its error
     * handling matches the card flow.
     */
    fun confirmCashTransaction(creditCardRequest: CreditCardRequest , iApiSuccessCallBack: ResultCallback<CreditCardResponse>) {
        val call = RetrofitProvider.creditCardRetrofit()?.create(SabPaisaApi::class.java)?.confirmCashTransaction(creditCardRequest)
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        call?.enqueue(CashTransactionCallback(creditCardRequest,iApiSuccessCallBack ))
    }

    /**
     * Same as CreditCardCallback, except that the response is logged unconditionally after
     * onSuccess, so this happens on error responses too.
     */
    class CashTransactionCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(call: Call<CreditCardResponse>, response: Response<CreditCardResponse>) {
            response.body()?.let { callback.onSuccess(it) }
            // This runs before the null check, so it also serializes and logs a null body.
            AppLogger.logResponse(call, Gson().toJson(response.body()))
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    val errorResponse =
                        gson.fromJson(response.errorBody()?.string()!!, CreditCardResponse::class.java)
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }
        }

        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    /**
     * Sends the shared CreditCardRequest payload to the net banking endpoint on the
     * card-transaction client.
     */
    fun confirmNetBankingTransaction(creditCardRequest: CreditCardRequest , iApiSuccessCallBack: ResultCallback<CreditCardResponse>){

        val call = RetrofitProvider.creditCardRetrofit()?.create(SabPaisaApi::class.java)?.confirmNetBankingTransaction(creditCardRequest)
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        call?.enqueue(NetBankingTransactionCallback(creditCardRequest,iApiSuccessCallBack ))
    }

    /**
     * Mirrors CashTransactionCallback: it always logs the response, then parses errorMessage from
     * the error body when no body is present.
     */
    class NetBankingTransactionCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(call: Call<CreditCardResponse>, response: Response<CreditCardResponse>) {
            response.body()?.let { callback.onSuccess(it) }
            AppLogger.logResponse(call, Gson().toJson(response.body()))
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    val errorResponse =
                        gson.fromJson(response.errorBody()?.string()!!, CreditCardResponse::class.java)
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }
        }

        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }

    /**
     * Sends a UPI collect-style transaction using the shared CreditCardRequest payload, unlike
     * submitIntentUpiRequest, which uses its own request model and client.
     */
    fun submitUpiTransaction(creditCardRequest: CreditCardRequest, iApiSuccessCallBack: ResultCallback<CreditCardResponse>){
        val call = RetrofitProvider.creditCardRetrofit()?.create(SabPaisaApi::class.java)?.submitUpiTransaction(creditCardRequest)
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        call?.enqueue(UpiTransactionCallback(creditCardRequest, iApiSuccessCallBack))
    }

    /**
     * Same success and error mapping as CreditCardCallback. A successful response is not logged.
     */
    class UpiTransactionCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(
            call: Call<CreditCardResponse>,
            response: Response<CreditCardResponse>
        ) {
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    val errorResponse = gson.fromJson(
                        response.errorBody()?.string()!!,
                        CreditCardResponse::class.java
                    )
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }
        }

        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }
    }


    /**
     * Sends the shared CreditCardRequest payload to the BQR endpoint on the card-transaction
     * client.
     */
    fun confirmBqrTransaction(creditCardRequest: CreditCardRequest , iApiSuccessCallBack: ResultCallback<CreditCardResponse>){
        val call = RetrofitProvider.creditCardRetrofit()?.create(SabPaisaApi::class.java)?.confirmBqrTransaction(creditCardRequest)
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        call?.enqueue(BqrTransactionCallback(creditCardRequest,iApiSuccessCallBack ))
    }

    /**
     * Passes the body to onSuccess, or else the errorMessage parsed from the error body, with a
     * generic fallback when parsing fails.
     */
    class BqrTransactionCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(
            call: Call<CreditCardResponse>,
            response: Response<CreditCardResponse>
        ) {
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    val errorResponse =
                        gson.fromJson(
                            response.errorBody()?.string()!!,
                            CreditCardResponse::class.java
                        )
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }
        }

        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }

    }

    /**
     * Sends the shared CreditCardRequest payload to the wallet endpoint on the card-transaction
     * client.
     */
    fun submitWalletRequest(creditCardRequest: CreditCardRequest, iApiSuccessCallBack: ResultCallback<CreditCardResponse>) {
        val call = RetrofitProvider.creditCardRetrofit()?.create(SabPaisaApi::class.java)?.submitWalletRequest(creditCardRequest)
        AppLogger.logRequest(call, Gson().toJson(creditCardRequest))
        call?.enqueue(WalletRequestCallback(creditCardRequest,iApiSuccessCallBack ))
    }

    /**
     * Follows the same error-body parsing and generic fallback as the other CreditCardResponse
     * callbacks.
     */
    class WalletRequestCallback(
        private val request: CreditCardRequest,
        private val callback: ResultCallback<CreditCardResponse>
    ) : Callback<CreditCardResponse> {
        override fun onResponse(call: Call<CreditCardResponse>, response: Response<CreditCardResponse>) {
            response.body()?.let { callback.onSuccess(it) }
            if (response.body() == null) {
                AppLogger.logErrorResponse(response, Gson().toJson(request))
                try {
                    val gson = Gson()
                    val errorResponse = gson.fromJson(
                        response.errorBody()?.string()!!,
                        CreditCardResponse::class.java
                    )
                    callback.onFailure(errorResponse.errorMessage, null)
                } catch (exception: Exception) {
                    callback.onFailure("Something Went Wrong. Please Try Again.", null)
                }
            }
        }

        override fun onFailure(call: Call<CreditCardResponse>, t: Throwable?) {
            AppLogger.logFailure(call, t)
            callback.onFailure(t?.message.toString(), t)
        }

    }
}

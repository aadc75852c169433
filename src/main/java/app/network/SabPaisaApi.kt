/*
 * Retrofit interface describing the gateway's HTTP endpoints: payment init, per-paymode
 * transaction confirmation, card lookups, status enquiry, VPA validation, merchant init and event
 * tracking. Each method returns an unstarted Call, so nothing is sent until the caller runs
 * execute or enqueue. Paths that begin with a slash resolve against the host root and drop any
 * path on the base URL, while paths without one are appended to the base URL path. The two @Url
 * methods take their address entirely from the argument.
 */
package app.network

import com.sabpaisa.gateway.android.sdk.models.CardBrands
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse
import com.sabpaisa.gateway.android.sdk.models.EventApiModelRequestModel
import com.sabpaisa.gateway.android.sdk.models.EventApiModelResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface SabPaisaApi {


    /**
     * Form-encoded POST with encData and clientCode fields. The v=1 query is fixed in the path,
     * and the body comes back raw and undecoded.
     */
    @POST("/SabPaisa/sabPaisaInit?v=1")
    @Headers("Cache-control: no-cache")
    @FormUrlEncoded
    fun initPayment(
        @Field("encData")
        encData: String,
        @Field("clientCode")
        clientCode: String
    ): Call<ResponseBody>

    /**
     * Relative path with no leading slash, so it is appended to the base URL's path.
     */
    @POST("SabPaisa/REST/upi/upItransaction")
    @Headers("Cache-control: no-cache")
    fun submitUpiTransaction(@Body creditCardRequest: CreditCardRequest?): Call<CreditCardResponse>

    /**
     * Card confirmation shares the CreditCardRequest body and CreditCardResponse type used by the
     * other paymode endpoints.
     */
    @POST("/SabPaisa/REST/card/confirmCardTransaction")
    @Headers("Cache-control: no-cache")
    fun confirmCardTransaction(@Body creditCardRequest: CreditCardRequest?): Call<CreditCardResponse>

    /**
     * Each map entry becomes one query parameter; an empty map sends the bare path.
     */
    @GET("/SabPaisa/getPaymodeDetails")
    @Headers("Cache-control: no-cache")
    fun getPaymodeDetails(@QueryMap map: Map<String, String>): Call<PaymentDetailsModel>

    /**
     * No annotation path and no cache header: the full address comes from fileUrl and the body is
     * returned unparsed.
     */
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    /**
     * Sends a JSON content type instead of the no-cache header that most endpoints here send.
     */
    @POST("/SPTxtnEnquiry/getTxnStatusByClientxnId")
    @Headers("Content-Type: application/json")
    fun getTxnStatus(@Body paymentStatusModel: PaymentStatusModel?): Call<PaymentStatusResponseModel>

    /**
     * The body wraps the card number, and the result is the same response type that
     * CardInfoCallback accepts.
     */
    @POST("/getByBinCode/")
    @Headers("Cache-control: no-cache")
    fun getCardInfoByBin(@Body cardNo: DebitCreditCardInfoRequest?): Call<DebitCreditCardInfoResponse>

    /**
     * Parameterless GET; the trailing slash is part of the path.
     */
    @GET("/getCardBrands/")
    @Headers("Cache-control: no-cache")
    fun getCardBrands(): Call<CardBrands>


    /**
     * Unlike the card endpoints, this body parameter is non-null.
     */
    @POST("/SabPaisa/REST/nb/confirmNbTransaction")
    @Headers("Cache-control: no-cache")
    fun confirmNetBankingTransaction(@Body creditCardRequest: CreditCardRequest): Call<CreditCardResponse>


    /**
     * Relative path, resolved under the base URL's path.
     */
    @POST("SabPaisa/REST/BQR/confirmBqr")
    @Headers("Cache-control: no-cache")
    fun confirmBqrTransaction(@Body creditCardRequest: CreditCardRequest): Call<CreditCardResponse>


    /**
     * Relative path whose rest segment is lowercase, unlike the REST segments elsewhere. URL paths
     * are case-sensitive, so keep it as written.
     */
    @POST("SabPaisa/rest/intent/confirmintentupi")
    @Headers("Cache-control: no-cache")
    fun confirmIntentUpi(@Body creditCardRequest: CreditCardRequest): Call<CreditCardResponse>


    /**
     * The parameter is named for cash confirmation but typed as the shared CreditCardRequest.
     */
    @POST("/SabPaisa/REST/cash/confirmCashTransaction")
    @Headers("Cache-control: no-cache")
    fun confirmCashTransaction(@Body confirmCashTransactionRequestModel: CreditCardRequest): Call<CreditCardResponse>

    /**
     * Wallet requests also use the shared request and response types.
     */
    @POST("/SabPaisa/REST/wallet/walletRequest")
    @Headers("Cache-control: no-cache")
    fun submitWalletRequest(@Body walletRequest: CreditCardRequest): Call<CreditCardResponse>

    /**
     * No path in the annotation: the whole target comes from the emptyUrl argument, which is
     * resolved against the base URL if it is relative.
     */
    @POST
    @Headers("Cache-control: no-cache")
    fun submitIntentUpi(@Body intentUpiRequestModel: IntentUpiRequestModel, @Url emptyUrl: String): Call<IntentUPIResponseModel>


    /**
     * Multipart POST in which each RequestBody becomes a part named merchantid or secretkey, so
     * callers must wrap plain strings in RequestBody first.
     */
    @POST("/merchant")
    @Headers("Cache-control: no-cache")
    @Multipart
    fun initMerchant(
        @Part("merchantid") merchantId: RequestBody,
        @Part("secretkey") secretCode: RequestBody
    ): Call<MerchantInitResponse>

    /**
     * Relative path with a JSON content type, returning the validation body for the given VPA.
     */
    @POST("VPA_VALIDATION/vpa/validate")
    @Headers("Content-Type: application/json")
    fun validateVpa(@Body vpa: VpaValidationUPiIdRequestBody): Call<VpaValidationUPiIdResponseBody>


    /**
     * Event tracking posts carry the same no-cache header as the transaction endpoints.
     */
    @POST("/SabPaisa/pgActionTrack")
    @Headers("Cache-control: no-cache")
    fun trackPaymentEvent(@Body eventApiModelRequestModel: EventApiModelRequestModel): Call<EventApiModelResponseModel>



}

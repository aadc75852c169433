/*
 * Thin wrappers over android.util.Log under fixed SABPAISA tags. Debug and info messages can be
 * switched off per call, request and response logs print the call URL, and the error loggers print
 * the failing URL plus the error body.
 */
package app.util

import android.util.Log
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

object AppLogger {

    fun logWebView(string: String) {
        Log.d("SABPAISA_WEBVIEW", ": $string")
    }
    /**
     * isDebugging defaults to true, so callers must pass false to silence it.
     */
    fun logDebug(string: String, isDebugging: Boolean= true) {
        if (isDebugging) Log.d("SABPAISA", ": $string")
    }
    fun logInfo(info: String, print: Boolean = true) {
        if (print) Log.d("SABPAISA : (INFO) :", "Information : " + info)
    }
    /**
     * call is nullable; a null call logs the text "Request : null".
     */
    fun logResponse(call: Call<*>?, responseJson: String) {
        Log.d("SABPAISA API CALL...", "Request : " + call?.request()?.url)
        Log.d("SABPAISA API CALL...", "Response Object: " + responseJson)
    }
    fun logRequest(call: Call<*>?, requestObject: String) {
        Log.d("SABPAISA API CALL...", "Request : " + call?.request()?.url)
        Log.d("SABPAISA API CALL...", "request Object: " + requestObject)
    }
    /**
     * A null error, or one without a message, logs the word null on the second line.
     */
    fun logFailure(call: Call<*>, error: Throwable?) {
        Log.e("SABPAISA API CALL...", "Failure Response : " + call.request().url)
        Log.e("SABPAISA API CALL...", "request Object: " + error?.message)
    }
    /**
     * If the response has no error body, the chained safe calls yield null and the last log line
     * reads null.
     */
    fun logApiError(response: Response<*>, requestJson: String) {
        Log.e("SABPAISA API Error URL", response.raw().request.url.toString())
        Log.e("SABPAISA API Body", "Response: $requestJson")
        val responseModel: ResponseBody? = response.errorBody()
        // Peeks, so the callers can still read the error body after it is logged.
        Log.e("SABPAISA Err Res", responseModel?.source()?.peek()?.readUtf8().toString())
    }
    /**
     * Same steps as logApiError, but typed to CreditCardResponse responses.
     */
    fun logErrorResponse(response: Response<CreditCardResponse>, requestJson: String) {
        Log.e("SABPAISA API Error URL", response.raw().request.url.toString())
        Log.e("SABPAISA API Body", "Response: $requestJson")
        val responseModel: ResponseBody? = response.errorBody()
        // Peeks, so the callers can still read the error body after it is logged.
        Log.e("SABPAISA Err Res", responseModel?.source()?.peek()?.readUtf8().toString())
    }
}

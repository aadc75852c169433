package app.network

import android.os.Handler
import android.os.Looper
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients on the URLs set through SabPaisaGateway. A getter returns null while its URL is
 * unset or not a valid http(s) URL.
 */
object RetrofitProvider {

    /** Set from a confirm answer's epUrl; the intent-UPI calls go there. */
    private var baseUrl: String? = null
    /**
     * Only vpaRetrofit sends this token.
     */
    private var authToken: String? = null

    /** One client for every Retrofit here: they share its connections and threads. */
    private val httpClient = OkHttpClient()

    /**
     * Only clients built after this call use the new URL. A Retrofit built earlier keeps the URL
     * it was built with.
     */
    fun setBaseUrl(url: String) {
        baseUrl = url
    }

    fun setAuthToken(token: String) {
        authToken = token
    }

    /** The init path is absolute, so this client only needs the init URL's host. */
    fun initRetrofit(): Retrofit? =
        build(SabPaisaGateway.initUrlSabpaisa?.toHttpUrlOrNull()?.resolve("/")?.toString())

    fun getRetrofit(): Retrofit? = build(SabPaisaGateway.endPointBaseUrlSabpaisa)

    fun creditCardRetrofit(): Retrofit? = build(SabPaisaGateway.endPointBaseUrlSabpaisa)

    fun cardRetrofit(): Retrofit? = build(SabPaisaGateway.endPointBaseUrlSabpaisa)

    fun merchantRetrofit(): Retrofit? = build(SabPaisaGateway.endPointBaseUrlSabpaisa)

    fun vpaRetrofit(): Retrofit? = build(SabPaisaGateway.endPointBaseUrlSabpaisa, authToken)

    fun getStatusRetrofit(): Retrofit? = build(SabPaisaGateway.txnEnquiryEndpointSabpaisa)

    /**
     * Once set, baseUrl stays for the life of the process, because nothing here clears it.
     */
    fun getUpiRetrofit(): Retrofit? = build(baseUrl ?: SabPaisaGateway.endPointBaseUrlSabpaisa)

    fun intentRetrofit(): Retrofit? = build(baseUrl ?: SabPaisaGateway.endPointBaseUrlSabpaisa)

    private fun build(url: String?, token: String? = null): Retrofit? {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null
        val client = httpClient.newBuilder()
        if (token != null) {
            // The header is added to this derived client only. The shared client and its other
            // users stay unchanged.
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        return Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .client(client.build())
            // Callbacks on the main thread, as on a device (Retrofit only picks that itself on Dalvik).
            .callbackExecutor { command -> Handler(Looper.getMainLooper()).post(command) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}

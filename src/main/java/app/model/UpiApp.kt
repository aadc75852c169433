/*
 * Maps each supported UPI app to its Android package name. ALL holds a plain marker, not a
 * package.
 */
package app.model

enum class UpiApp(private val packageName: String) {
    ALL("ALL"),
    AMAZON_PAY("in.amazon.mShop.android.shopping"),
    BHIM_UPI("in.org.npci.upiapp"),
    GOOGLE_PAY("com.google.android.apps.nbu.paisa.user"),
    PAYTM("net.one97.paytm"),
    PHONE_PE("com.phonepe.app");

    fun getPackageName(): String {
        return packageName
    }
}

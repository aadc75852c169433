/*
 * Holds the nine nullable strings that describe one payment: currency, payee VPA and name,
 * merchant code, two transaction ids, description, amount and a default app package. Constructor
 * values are copied into private read-only fields and exposed through getters. txnRefId and
 * description have no getters and are read only by equals, hashCode and toString. Two instances
 * are equal exactly when all nine fields match, and hashCode mixes the same nine fields, so the
 * two always agree.
 */
package app.model

import java.io.Serializable

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape.
 * Changing fields or non-private methods makes previously serialized instances unreadable.
 */
class PaymentInfo(
    currency: String?,
    vpa: String?,
    name: String?,
    payeeMerchantCode: String?,
    txnId: String?,
    txnRefId: String?,
    description: String?,
    amount: String?,
    defaultPackage: String?
)
    : Serializable {

    private val currency: String? = currency
    private val vpa: String? = vpa
    private val name: String? = name
    private val payeeMerchantCode: String? = payeeMerchantCode
    private val txnId: String? = txnId
    private val txnRefId: String? = txnRefId
    private val description: String? = description
    private val amount: String? = amount
    private val defaultPackage: String? = defaultPackage


    fun getAmount(): String? {
        return amount
    }

    fun getCurrency(): String? {
        return currency
    }


    fun getDefaultPackage(): String? {
        return defaultPackage
    }


    fun getName(): String? {
        return name
    }

    fun getPayeeMerchantCode(): String? {
        return payeeMerchantCode
    }

    fun getTxnId(): String? {
        return txnId
    }

    fun getVpa(): String? {
        return vpa
    }

    /**
     * Kotlin == on String? is null-safe, so two instances whose vpa are both null still match on
     * that field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentInfo) return false

        return currency == other.currency
                && vpa == other.vpa
                && name == other.name
                && payeeMerchantCode == other.payeeMerchantCode
                && txnId == other.txnId
                && txnRefId == other.txnRefId
                && description == other.description
                && amount == other.amount
                && defaultPackage == other.defaultPackage
    }

    /**
     * Standard 31-multiplier fold in which null adds 0. An instance with every field null hashes
     * to 0, and one with only currency set hashes to currency.hashCode() times 31^8, with Int
     * overflow wrapping silently.
     */
    override fun hashCode(): Int {
        var result = currency?.hashCode() ?: 0

        result = 31 * result + (vpa?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (payeeMerchantCode?.hashCode() ?: 0)
        result = 31 * result + (txnId?.hashCode() ?: 0)
        result = 31 * result + (txnRefId?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (amount?.hashCode() ?: 0)
        result = 31 * result + (defaultPackage?.hashCode() ?: 0)
        return result
    }

    /**
     * The label reads Payment, not PaymentInfo, so a log search for the class name will not find
     * these lines.
     */
    override fun toString(): String {
        return "Payment(currency=$currency, vpa=$vpa, name=$name, payeeMerchantCode=$payeeMerchantCode," +
                " txnId=$txnId, txnRefId=$txnRefId, description=$description, amount=$amount," +
                " defaultPackage=$defaultPackage)"
    }
}

package com.sabpaisa.gateway.android.sdk.models

/**
 * A pay mode as the merchant has it configured, with its bank and fee slabs.
 * isSelectedAndroid and imageUrl are screen state, settable both as properties and through
 * setSelectedAndroid / setImageUrl.
 */
class ActiveMapping(
    val id: Int?,
    val feeForward: String?,
    val param9: String?,
    val clientId: Int?,
    val endpointId: Int?,
    val active: Boolean?,
    val paymode: PayMode?,
    val endpoint: Endpoint?,
    @set:JvmName("assignSelectedAndroid")
    var isSelectedAndroid: Boolean?,
    val feeList: ArrayList<FeeList>?,
    imageUrl: String?,
    val paymodeCode: String?
) {
    var imageUrl: String? = imageUrl
        @JvmName("assignImageUrl") set

    /**
     * The property setter is renamed assignSelectedAndroid; without the rename this method would
     * clash with it on the JVM.
     */
    fun setSelectedAndroid(selected: Boolean?) {
        isSelectedAndroid = selected
    }

    /**
     * Same reason as above: the property setter is renamed assignImageUrl.
     */
    fun setImageUrl(url: String?) {
        imageUrl = url
    }
}

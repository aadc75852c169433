/*
 * A pay mode's id, name, description and flags, nested in ActiveMapping.
 */
package com.sabpaisa.gateway.android.sdk.models

class PayMode(
    val paymodeId: Int?,
    val paymodeName: String?,
    val paymodeDesc: String?,
    val performanceFlag: Boolean?,
    val active: Boolean?
)

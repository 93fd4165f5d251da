/*
 * Serializable envelope for a manual payment status reply; absent fields decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualPaymentStatusResponseWrapper(
    val success: Boolean? = null,
    val data: ManualPaymentStatusData? = null
)

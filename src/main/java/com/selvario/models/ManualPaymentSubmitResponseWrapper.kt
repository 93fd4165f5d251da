/*
 * Serializable submit reply wrapping a success flag, message and submit data; absent fields become
 * null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualPaymentSubmitResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: ManualPaymentSubmitData? = null
)

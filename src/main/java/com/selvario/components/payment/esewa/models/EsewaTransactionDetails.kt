/*
 * Transaction details nested in the confirm response; all six fields are nullable strings
 * defaulting to null, so partial payloads still decode.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaTransactionDetails(
    val status: String? = null,
    val referenceId: String? = null,
    val date: String? = null,
    val merchantName: String? = null,
    val code: String? = null,
    val message: String? = null
)

/*
 * Serializable submit result with submission id and status strings, both defaulting to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualPaymentSubmitData(
    val submissionId: String? = null,
    val status: String? = null
)

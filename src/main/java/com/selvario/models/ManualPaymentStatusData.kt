/*
 * Serializable status of a manual payment submission; every field defaults to null when its key is
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualPaymentStatusData(
    val submissionId: String? = null,
    val status: String? = null,
    val rejectionReason: String? = null,
    val submittedAt: String? = null
)

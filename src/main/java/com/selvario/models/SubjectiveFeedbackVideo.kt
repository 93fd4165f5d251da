/*
 * Serializable video reference whose asset ID and title may both be absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveFeedbackVideo(
    val videoAssetId: String? = null,
    val title: String? = null,
)

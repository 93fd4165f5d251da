/*
 * Holds one tracked event as a serializable payload, in which eventType is the only field without
 * a default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * When a field is omitted, it decodes to null, except isSuccess, which decodes to true.
 */
@Serializable
data class TrackEventRequest(
    val eventType: String,
    val isSuccess: Boolean = true,
    val eventData: String? = null,
    val pageUrl: String? = null,
    val pageTitle: String? = null,
    val courseId: String? = null,
    val videoId: String? = null,
    val noteId: String? = null,
    val packageId: String? = null,
    val sessionId: String? = null,
    val durationMs: Long? = null
)

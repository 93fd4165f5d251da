/*
 * Serializable batch of TrackEventRequest items plus a Long savedAtMs; neither field has a
 * default, so decoding requires both.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class PersistedEventBatch(
    val events: List<TrackEventRequest>,
    val savedAtMs: Long,
)

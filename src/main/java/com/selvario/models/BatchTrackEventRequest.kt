/*
 * Serializable body that sends several TrackEventRequest items together under one events list.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class BatchTrackEventRequest(
    val events: List<TrackEventRequest>
)

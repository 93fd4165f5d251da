package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One zoom section envelope inside [LiveTestsResponse.zoom]. [sectionId] is the
 * key used in [LiveTestsResponse.sectionOrder].
 */
@Serializable
data class LiveZoomSection(
    val sectionId: String,
    val zoomWrapper: List<ZoomResponseWrapper> = emptyList()
)

package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The Zoom classes of a home or live section; a missing list decodes as null.
 */
@Serializable
data class ZoomResponseWrapper(
    val zoom: List<ZoomData>? = null
)

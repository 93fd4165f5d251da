package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Top-level response wrapper. All sections sit at the root:
 *
 *   {
 *     "success": true, "serverTime": …,
 *     "data": [ …LiveTestWrapperCards… ],
 *     "zoom": [ { "sectionId": …, "zoomWrapper": […] }, … ],
 *     "sectionOrder": [ … ]
 *   }
 *
 * Each zoom[] entry's [LiveZoomSection.sectionId] is a key used in [sectionOrder].
 */
@Serializable
data class LiveTestsResponse(
    val success: Boolean? = null,
    val serverTime: Long = 0,
    val data: List<LiveTestWrapperCards> = emptyList(),
    val zoom: List<LiveZoomSection> = emptyList(),
    val sectionOrder: List<String> = emptyList()
)

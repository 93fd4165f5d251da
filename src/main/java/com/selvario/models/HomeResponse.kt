/*
 * Serializable payload holding an optional HomeContent list; an absent field decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val homeContent: List<HomeContent>? = null
)

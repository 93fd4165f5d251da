/*
 * Serializable category listing whose fields all default to null, so a payload missing any key
 * still decodes.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CategoryResponseWrapper(
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val category: List<CategoryData>? = null
)

/*
 * A list of subcategories; missing data decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubcategoryResponseWrapper(
    val data: List<SubcategoryItem>? = null
)

/*
 * One subcategory; only id is required, and the other fields default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubcategoryItem(
    val id: String,
    val name: String? = null,
    val stats: SubcategoryStats? = null
)

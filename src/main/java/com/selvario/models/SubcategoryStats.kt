/*
 * Holds a subcategory's total and published course counts; either one stays null when the
 * serialized data omits it.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubcategoryStats(
    val totalCourses: Int? = null,
    val publishedCourses: Int? = null
)

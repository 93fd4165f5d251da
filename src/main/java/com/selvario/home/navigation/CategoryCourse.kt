/*
 * A serializable value holding a title and a required main category id.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCourse(
    val title: String,
    val mainCategoryId: String
)

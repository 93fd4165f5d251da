/*
 * Serializable reviews list plus rating summary; title defaults to "Student Reviews" when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsWrapper(
    val title: String? = "Student Reviews",
    val reviews: List<ReviewData>? = null,
    val averageRating: Float? = null,
    val totalReviews: Int? = null,
)

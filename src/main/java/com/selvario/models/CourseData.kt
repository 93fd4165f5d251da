package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the data structure for a single course.
 *
 * @property id A unique identifier for the course, serialized as "_id".
 * @property title The main title of the course.
 * @property instructor The name of the instructor.
 * @property totalModules The total number of modules in the course.
 * @property currency The currency code for the price.
 */
@Serializable
data class CourseData(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val shortDescription: String? = null,
    val description: String? = null,
    val image: String? = null,
    val planType: String? = null,
    val listPrice: Double? = null,
    val type: String? = null,
    val discountedPrice: Double? = null,
    val discountPercentage: Double? = null,
    val currency: String? = "NPR",
    val instructor : String? = null,
    val topLeftChips: List<ChipData>? = null,
    val thumbnailBottomChips: List<ChipData>? = null,
    val descriptionBottomChips: List<ChipData>? = null,
    val totalModules: Int? = null
) {
    // Resolved from planType; unknown or missing codes fall back to FREE.
    val pricePlanType: PurchaseType = PurchaseType.fromCode(planType) ?: PurchaseType.FREE
}

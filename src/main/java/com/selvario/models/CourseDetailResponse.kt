package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Course detail response
 */
@Serializable
data class CourseDetailResponse(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val thumbnailUrl: String? = null,
    val instructor: InstructorInfo? = null,
    val price: Double? = null,
    val discountedPrice: Double? = null,
    val currency: String? = "USD",
    val rating: Float? = null,
    val totalRatings: Int? = null,
    val totalStudents: Int? = null,
    val totalDuration: Long? = null,
    val isPurchased: Boolean? = false,
    val progress: Float? = null,
    val topLeftChips: List<ChipData>? = null,
    val thumbnailBottomChips: List<ChipData>? = null,
    val descriptionBottomChips: List<ChipData>? = null,
    val accentColor: String? = null,
    val accentDarkColor: String? = null,
    val chapters: List<ChapterData>? = null
)

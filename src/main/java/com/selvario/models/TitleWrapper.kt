/*
 * Defines a serializable value holder for optional title, rating, enrollment, chip and progress
 * data.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to their defaults, which are null except for the two show flags,
 * which default to false.
 */
@Serializable
data class TitleWrapper(
    val title: String? = null,
    val subtitle: String? = null,
    val rating: Float? = null,
    val totalRatings: Int? = null,
    val shouldShowRatings: Boolean? = false,
    val shouldShowEnrolledStudents: Boolean? = false,
    val totalStudents: Int? = null,
    val isPurchased: Boolean? = null,
    val titleTopChips: List<ChipData>? = null,
    val progress: Float? = null,
    val accentColor: String? = null
)

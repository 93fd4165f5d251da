/*
 * Holds one course entry's display, price and purchase data as a kotlinx-serializable value whose
 * fields are all nullable.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Since every property defaults to null, decoding succeeds when any key is missing and leaves that
 * property null.
 */
@Serializable
data class InstructorCourseItem(
    val id: String? = null,

    val title: String? = null,

    val caption: String? = null,

    val thumbnail: String? = null,

    val listPrice: Double? = null,

    val discountedPrice: Double? = null,

    val currency: String? = null,

    val isFree: Boolean? = null,

    val isPurchased: Boolean? = null,

    val totalVideos: Int? = null,

    val totalDuration: String? = null
)

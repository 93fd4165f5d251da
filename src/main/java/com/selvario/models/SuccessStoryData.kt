/*
 * Holds one serializable success story; every field defaults to null, so keys absent from input
 * decode as null, and the "_id" key fills id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SuccessStoryData(
    @SerialName("_id")
    val id: String? = null,
    val review: String? = null,
    val reviewer: ReviewerData? = null,
    val image: String? = null,
    val videoLink: String? = null,
    val accentColor: String? = null,
    val accentDarkColor: String? = null,
    val secondaryAccentColor: String? = null,
    val secondaryAccentDarkColor: String? = null,
    val textColor: String? = null,
    val darkTextColor: String? = null
) {
    /**
     * The empty companion gives extension functions a SuccessStoryData.Companion receiver.
     */
    companion object
}

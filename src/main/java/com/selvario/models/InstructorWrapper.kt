/*
 * Holds display text, chips, paired normal and dark color strings, nested instructor data and a
 * joined date, as decoded by kotlinx.serialization.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys absent from the input decode without error; the "_id"
 * key fills id.
 */
@Serializable
data class InstructorWrapper(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val caption: String? = null,
    val chips: List<ChipData>? = null,
    val textColor: String? = null,
    val textDarkColor: String? = null,
    val imageBackgroundColor: String? = null,
    val imageBackgroundDarkColor: String? = null,
    val buttonColor: String? = null,
    val buttonDarkColor: String? = null,
    val buttonTextColor: String? = null,
    val buttonTextDarkColor: String? = null,
    val instructorDataResponse: InstructorDataResponse? = null,
    val joinedDate: String? = null
)

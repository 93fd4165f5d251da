/*
 * Serializable model grouping titled feature items with paired light and dark color strings for
 * text, icons and dividers.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys absent from the input decode without error; id is read
 * from the "_id" key.
 */
@Serializable
data class FeaturesWrapper(
    @SerialName("_id")
    val id : String? = null,
    val title: String? = null,
    val features: List<FeatureItem>? = null,
    val textColor : String? = null,
    val textDarkColor : String? = null,
    val iconColor : String? = null,
    val iconDarkColor : String? = null,
    val dividerColor : String? = null,
    val dividerDarkColor : String? = null,
)

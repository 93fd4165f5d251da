/*
 * Defines a serializable model for a titled list of feature items, with an optional icon and light
 * and dark color strings, where the JSON key "_id" maps to id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode JSON that leaves any key
 * out.
 */
@Serializable
data class FeatureWithDescWrapper(

    @SerialName("_id")
    val id: String? = null,

    val title: String? = null,
    val features: List<FeatureWithDescItem>? = null,

    val customIcon: String? = null,
    val textColor: String? = null,
    val textDarkColor: String? = null,
    val descriptionColor: String? = null,
    val descriptionDarkColor: String? = null,

    val iconColor: String? = null,
    val iconDarkColor: String? = null,

    val dividerColor: String? = null,
    val dividerDarkColor: String? = null
)

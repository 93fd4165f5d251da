/*
 * Serializable category record with id, name, slug and image.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "_id" fills id, and any absent key leaves its field null.
 */
@Serializable
data class MainCategoryInfo(
    @SerialName("_id")
    val id: String? = null,
    val name: String? = null,
    val slug: String? = null,
    val image: String? = null
)

/*
 * Holds one banner as decoded from JSON by kotlinx.serialization. Every field is nullable with a
 * null default, so keys missing from the payload decode to null and are not errors.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "_id" fills id, and the other keys match the property names. Colour and link values
 * stay raw strings and are not parsed here.
 */
@Serializable
data class BannerResponseWrapper(
    @SerialName("_id")
    val id: String? = null,

    val clickPassId: String? = null,
    val clickPassTitle: String? = null,
    val title: String? = null,
    val description: String? = null,
    val caption: String? = null,
    val captionTextColor: String? = null,
    val captionDarkTextColor: String? = null,
    val topLeftChips: List<ChipData>? = null,
    val thumbnailBottomChips: List<ChipData>? = null,
    val image: String? = null,
    val link: String? = null,
    val clickType: String? = null,
    val color: String? = null,
    val darkColor: String? = null,
    val textColor: String? = null,
    val darkTextColor: String? = null,
    val bottomCard: BottomCard? = null
) {
    // Derived from clickType; serialized but left out of equals, hashCode and toString
    val bannerClickType: ItemType? = ItemType.fromValue(clickType)
}

/*
 * Describes a chip's title, its light and dark theme fill and text colors, and its outline flag;
 * every field defaults to null when missing.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChipData(
    @SerialName("_id")
    val id: String? = null,
    val title: String? = null,
    val color: String? = null,
    val darkColor: String? = null,
    val textColor: String? = null,
    val darkTextColor: String? = null,
    val isOutlined: Boolean? = null
)

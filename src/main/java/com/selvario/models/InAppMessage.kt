/*
 * Serializable in-app message model; every field except id has a default, so serialized input may
 * omit them.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InAppMessage(
    val id: String,
    val title: String = "",
    val body: String = "",
    val imageUrl: String? = null,
    val layout: String = "text_only",
    val isDismissible: Boolean = true,
    val action: InAppMessageAction? = null,
)

/*
 * Serializable message action where only type is required and the other fields default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InAppMessageAction(
    val type: String,
    val label: String = "",
    val targetId: String? = null,
    val url: String? = null,
)

/*
 * Holds decoded in-app messages and an optional success flag; missing fields become null or an
 * empty list.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InAppMessagesResponse(
    val success: Boolean? = null,
    val data: List<InAppMessage> = emptyList()
)

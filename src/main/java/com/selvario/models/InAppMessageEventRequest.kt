/*
 * Serializable event payload holding one required type string and nothing else.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InAppMessageEventRequest(
    val type: String,
)

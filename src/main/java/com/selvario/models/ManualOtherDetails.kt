/*
 * Holds an optional title and description, each left null when absent from serialized input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualOtherDetails(
    val title: String? = null,
    val description: String? = null
)

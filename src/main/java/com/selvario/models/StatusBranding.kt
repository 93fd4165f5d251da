/*
 * Serializable holder of two optional color strings; each is null when missing from the input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatusBranding(
    val primaryColor: String? = null,
    val secondaryColor: String? = null
)

/*
 * Serializable value where only sectionId is required; title, imageUrl and description have
 * defaults.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PelleDor(
    val sectionId: String,
    val title: String = "",
    val imageUrl: String = "",
    val description: String = ""
)

/*
 * Serializable holder for one string, categoriesJson, which this class never parses itself.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SectionCategory(
    val categoriesJson: String
)

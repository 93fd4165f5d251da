/*
 * Serializable holder for a required test id and a title that may be omitted.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    val testId: String,
    val title: String = ""
)

/*
 * Summarizes a test's submission state; each field defaults to null, so absent keys decode as
 * null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestStatusData(
    val submitted: Boolean? = null,
    val questionCount: Int? = null,
    val shouldShowLeaderboard: Boolean? = null
)

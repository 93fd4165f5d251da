/*
 * Wraps a success flag and a list of attempt summaries; either may be missing and then stays null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestAttemptsResponse(
    val success: Boolean? = null,
    val data: List<TestAttemptSummary>? = null
)

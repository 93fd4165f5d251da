/*
 * Bundles a test's overview, question statuses and current attempt; missing keys decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestStateResponse(
    val success: Boolean? = null,
    val test: TestOverview? = null,
    val questionStatus: List<QuestionStatusItem>? = null,
    val currentAttempt: CurrentAttemptInfo? = null
)

/*
 * Serializable record of an attempt's id, status, start time, time taken and two visibility flags.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input with any of these keys missing.
 */
@Serializable
data class CurrentAttemptInfo(
    val attemptId: String? = null,
    val attemptStatus: String? = null,
    val startedAt: String? = null,
    val timeTaken: Int? = null,
    val showLeaderboard: Boolean? = null,
    val resultsAvailable: Boolean? = null
)

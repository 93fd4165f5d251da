/*
 * Holds one leaderboard row; every field defaults to null, so payloads missing any key still
 * deserialize.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntry(
    val rank: Int? = null,
    val studentId: String? = null,
    val attemptId: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val score: Int? = null,
    val percentage: Double? = null,
    val timeTaken: Int? = null,
    val completedAt: String? = null
) {
    /**
     * Empty companion gives extension functions a LeaderboardEntry.Companion receiver.
     */
    companion object
}

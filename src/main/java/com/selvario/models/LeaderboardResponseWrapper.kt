/*
 * Holds one decoded leaderboard page: its entries, a separate myRank entry, counts, and cursor
 * fields for requesting the next page.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so JSON missing any key still decodes instead of
 * failing.
 */
@Serializable
data class LeaderboardResponseWrapper(
    val success: Boolean?              = null,
    val cached: Boolean?               = null,
    val myRank: LeaderboardEntry?      = null,
    val hasNextPage: Boolean?          = null,
    val nextCursor: String?            = null,
    val totalStudents: Int?            = null,
    val count: Int?                    = null,
    val data: List<LeaderboardEntry>?  = null
)

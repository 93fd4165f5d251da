/*
 * Holds one live test's card as a serializable record; every field except id has a default, so
 * decoding accepts input without those keys.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * state and attemptStatus are plain strings, not enums; startDate falls back to zero, while other
 * optional numbers stay null.
 */
@Serializable
data class LiveTestCard(
    val id: String,
    val itemId: String? = null,
    val testType: String = "MCQ",
    val title: String = "",
    val subject: String = "",
    val state: String = "upcoming",
    val startDate: Long = 0,
    val endDate: Long? = null,
    val durationSeconds: Long? = null,
    val totalMarks: Double? = null,
    val totalQuestions: Int? = null,
    val isPractice: Boolean = false,
    val attemptStatus: String = "none"
)

/*
 * Serializable data keyed by attemptId, where title and quizId may be omitted and then stay null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class TestScore(val attemptId: String, val title: String? = null, val quizId: String? = null)

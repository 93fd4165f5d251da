/*
 * Serializable data that needs only quizId, while title and testId default to empty strings.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class TestTaking(val quizId: String, val title: String = "", val testId: String = "")

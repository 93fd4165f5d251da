/*
 * Serializable data naming a quiz and title, where testType falls back to MCQ when not given.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class TestInstruction(val quizId: String, val title: String, val testType: String = "MCQ")

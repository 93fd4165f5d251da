/*
 * Serializable holder whose single field, testId, is a required string without default.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveTestTaking(
    val testId: String
)

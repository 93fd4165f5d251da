/*
 * Serializable body with a required reason and a message that defaults to null, so it may be
 * omitted.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionRequestBody(
    val reason: String, // REQUIRED
    val message: String? = null // OPTIONAL
)

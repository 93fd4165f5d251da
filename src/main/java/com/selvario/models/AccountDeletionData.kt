/*
 * Serializable pair of optional fields; both default to null, so absent keys decode without error.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionData(
    val refCode: String? = null,
    val alreadyRequested: Boolean? = null
)

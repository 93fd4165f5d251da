/*
 * Serializable wrapper whose success flag, message and AccountDeletionData payload all default to
 * null, so each may be absent when decoded.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: AccountDeletionData? = null
)

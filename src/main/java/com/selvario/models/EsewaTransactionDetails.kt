/*
 * Serializable transaction result whose three fields are nullable strings that default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaTransactionDetails (
    val status: String? = null,
    val referenceId: String? = null,
    val date: String? = null
)

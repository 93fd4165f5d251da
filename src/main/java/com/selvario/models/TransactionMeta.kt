/*
 * Serializable transaction settings; any field missing from the input takes the default shown.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TransactionMeta(
    val appName: String = "Platform",
    val isVatRegistered: Boolean = false,
    val currency: String = "NPR"
)

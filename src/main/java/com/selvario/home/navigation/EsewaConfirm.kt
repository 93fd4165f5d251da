/*
 * A serializable value carrying amount, product, callback URL and environment strings, with amount
 * held as text; only thumbnailUrl may be omitted, defaulting to null.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class EsewaConfirm(
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val environment: String,
    val thumbnailUrl: String? = null
)

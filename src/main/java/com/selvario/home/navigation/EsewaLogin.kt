/*
 * Groups the string values that are passed together for a login step.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing thumbnailUrl falls back to null.
 */
@Serializable
data class EsewaLogin(
    val merchantAuthToken :String,
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val environment: String,
    val thumbnailUrl: String? = null
)

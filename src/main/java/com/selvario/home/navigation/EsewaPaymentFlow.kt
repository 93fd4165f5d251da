/*
 * Bundles merchant credentials, a production flag and product details for one payment flow.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

/**
 * Unlike EsewaLogin, the environment is a Boolean here; thumbnailUrl decodes to null when absent.
 */
@Serializable
data class EsewaPaymentFlow(
    val merchantId: String,
    val merchantSecret: String,
    val isProduction: Boolean,
    val amount: String,
    val productName: String,
    val productId: String,
    val callbackUrl: String,
    val thumbnailUrl: String? = null,

)

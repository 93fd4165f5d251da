/*
 * Bundles the login credentials, product name, total amount and environment, all as strings, into
 * one serializable payload.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaLoginRequest(
    private val username: String,
    private val password: String,
    private val productName: String,
    private val totalAmount: String,
    private val environment: String,
)

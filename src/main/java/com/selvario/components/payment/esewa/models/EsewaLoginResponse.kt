/*
 * Models a login reply for kotlinx.serialization to decode, keeping amounts and balances as
 * strings.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing a key still decodes: text fields become null,
 * code and currentTimeOfTimer become 0, and isOtpRequired becomes true.
 */
@Serializable
data class EsewaLoginResponse(
    val accountStatus: String? = null,
    val merchantAuthenticationToken: String? = null,
    val identifier: String? = null,
    val merchantName: String? = null,
    val userName: String? = null,
    val productName: String? = null,
    val message: String? = null,
    val totalAmount: String? = null,
    val balance: String? = null,
    val lienBalance: String? = null,
    val usableBalance: String? = null,
    val productUniqueId: String? = null,
    val callbackUrl: String? = null,
    val code: Int = 0,
    val isOtpRequired: Boolean = true,
    val charge: String? = null,
    val cashBack: String? = null,
    val currentTimeOfTimer: Long = 0,
    val successMessage: String? = null,
    val errorMessage: String? = null
)

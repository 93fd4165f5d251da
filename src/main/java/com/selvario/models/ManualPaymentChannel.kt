/*
 * Describes a manual payment channel: label, type, active flag and nested details for each payment
 * method.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the input decode as null.
 */
@Serializable
data class ManualPaymentChannel(
    val label: String? = null,
    val type: String? = null,
    val isActive: Boolean? = null,
    val bank: ManualBankDetails? = null,
    val esewa: ManualEsewaDetails? = null,
    val khalti: ManualKhaltiDetails? = null,
    val qrImage: ManualQrImageDetails? = null,
    val other: ManualOtherDetails? = null
)

/*
 * Holds one pricing plan as decoded by kotlinx.serialization: the plan's prices, how long access
 * lasts, display flags and light/dark colour strings, with the JSON key "_id" read into id.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes to that default. currency becomes "NPR" when
 * the key is absent, but an explicit JSON null still leaves it null.
 */
@Serializable
data class PricingWrapper(
    @SerialName("_id")
    val id: String? = null,
    val planName: String? = null,
    val planType: String? = null,
    val description: String? = null,
    val listPrice: Double?= null,
    val discountedPrice: Double? = null,
    val discountPercentage: Double? = null,
    val currency: String? = "NPR",
    val accessDuration: AccessDuration? = null,
    val showRegularPrice: Boolean? = null,
    val showPlusOffer: Boolean? = null,
    val selected: Boolean? = null,
    val accentColorLight: String? = null,
    val accentColorDark: String? = null,
    val surfaceColorLight: String? = null,
    val surfaceColorDark: String? = null,
    val onAccentColorLight: String? = null,
    val onAccentColorDark: String? = null,
    val onSurfaceColorLight: String? = null,
    val premiumColorBatch: String? = null,
    val onPremiumColorBatch: String? = null,
    val onSurfaceColorDark: String? = null
) {
    // Falls back to FREE when planType is missing or unknown
    val pricePlanType: PurchaseType = PurchaseType.fromCode(planType) ?: PurchaseType.FREE
}

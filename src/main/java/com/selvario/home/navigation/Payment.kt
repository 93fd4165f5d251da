/*
 * Serializable payment data: course, pricing plan and type, with an optional title.
 */
package com.selvario.home.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Payment(
    val courseId: String,
    val pricingPlanId: String,
    val type: String,
    val title: String? = null,
)

/*
 * Serializable comparison of separate course prices against a package price, with savings; every
 * field is nullable and defaults to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SavingsWrapper(
    val individualCoursesPrice: Double? = null,
    val packagePrice: Double? = null,
    val totalSavings: Double? = null,
    val savingsPercentage: Double? = null,
    val currency: String? = null
)

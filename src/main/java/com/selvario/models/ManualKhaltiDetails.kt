/*
 * Holds an optional Khalti ID and account name, each left null when absent from serialized input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualKhaltiDetails(
    val khaltiId: String? = null,
    val accountName: String? = null
)

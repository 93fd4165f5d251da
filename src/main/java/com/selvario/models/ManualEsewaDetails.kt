/*
 * Serializable eSewa ID and account name, each null when its JSON key is absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualEsewaDetails(
    val esewaId: String? = null,
    val accountName: String? = null
)

/*
 * Serializable holder for one optional height, which is null when the key is absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SpacingWrapper(
    val height: Int? = null
)

/*
 * A serializable result with an optional message that stays null when the input omits it.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DefaultSuccessWrapper(
    val message: String? = null
)

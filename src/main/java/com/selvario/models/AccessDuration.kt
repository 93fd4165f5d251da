/*
 * Serializable access settings where a missing type decodes to "unlimited" and other missing
 * fields to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AccessDuration(
    val type: String? = "unlimited",
    val fixedDate: String? = null,
    val numberOfDays: Int? = null,
    val maxVideoWatchTime: Int? = null
)

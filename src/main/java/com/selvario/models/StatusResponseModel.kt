/*
 * Serializable status payload grouping server time, timezone and nested auth, organization and
 * branding parts; all default to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponseModel(
    val serverTime: String? = null,
    val timezone: String? = null,
    val auth: StatusAuth? = null,
    val organization: StatusOrganization? = null,
    val branding: StatusBranding? = null
)

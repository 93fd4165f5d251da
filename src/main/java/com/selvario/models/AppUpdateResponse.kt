/*
 * Wraps an update check reply; success and data each decode to null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateResponse(
    val success: Boolean? = null,
    val data: AppUpdateInfo? = null
)

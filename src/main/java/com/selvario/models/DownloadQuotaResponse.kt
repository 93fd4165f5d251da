/*
 * Holds an optional status code, message and quota, and each one defaults to null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DownloadQuotaResponse(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: DownloadQuota? = null
)

/*
 * Models one serializable page of notifications; missing fields fall back to null or empty.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListResponse(
    val success: Boolean? = null,
    val data: List<NotificationItem> = emptyList(),
    val nextCursor: String? = null
)

package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * One entry of the notifications inbox; its details come from opening it (NotificationOpenData).
 */
@Serializable
data class NotificationItem(
    val id: String,
    val isRead: Boolean = false,
)

/*
 * Holds the unread-notification count; a missing count decodes as 0.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationUnreadCountResponse(
    val success: Boolean? = null,
    val count: Int = 0,
)

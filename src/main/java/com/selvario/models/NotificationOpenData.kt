/*
 * Serializable notification payload with text, image, link and target; each field defaults to
 * null, so absent keys decode without error.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationOpenData(
    val id: String? = null,
    val notificationTypeKey: String? = null,
    val title: String? = null,
    val message: String? = null,
    val imageUrl: String? = null,
    val sentAt: String? = null,
    val deepLink: String? = null,
    val target: NotificationTarget? = null
)

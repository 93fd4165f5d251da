/*
 * Serializable set of six optional strings (screen, id, item type, title, course id, url); any
 * missing field decodes as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTarget(
    val screen: String? = null,
    val id: String? = null,
    val itemType: String? = null,
    val title: String? = null,
    val courseId: String? = null,
    val url: String? = null,
)

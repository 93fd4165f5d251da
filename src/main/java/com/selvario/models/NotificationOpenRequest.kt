/*
 * Serializable body holding two optional string identifiers; either may be omitted and defaults to
 * null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationOpenRequest(
    val id: String? = null,
    val queueItemId: String? = null,
)

/*
 * Serializable reply whose success flag and NotificationOpenData payload are optional; absent
 * fields decode as null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NotificationOpenResponse(
    val success: Boolean? = null,
    val data: NotificationOpenData? = null,
)

/*
 * Serializable payload carrying one optional avatar string, null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AvatarUploadData(
    val avatar: String? = null
)

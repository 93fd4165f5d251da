/*
 * Serializable response with one optional string field pv, null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPlaylistResponse(val pv: String? = null)

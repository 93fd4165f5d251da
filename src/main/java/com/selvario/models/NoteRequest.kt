/*
 * Serializable holder of a required id plus nullable p, q, r and platform values.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NoteRequest(
    val id: String,
    val p: List<Long>?,
    val q: String?,
    val r: String?,
    val platform: String?

)

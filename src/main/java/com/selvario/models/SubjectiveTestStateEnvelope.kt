/*
 * Pairs a success flag with optional test state; each falls back to its default when its key is
 * absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class SubjectiveTestStateEnvelope(
    val success: Boolean = false,
    val data: SubjectiveTestStateData? = null
)

/*
 * Pairs a success flag with the instructor screen payload; both are null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InstructorScreenResponseWrapper(
    val success: Boolean? = null,
    val data: InstructorScreenResponse? = null,
)

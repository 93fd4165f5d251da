/*
 * Pairs optional instructor info with an optional follow-button flag; each is null when absent
 * from the input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class InstructorCardWrapper(
    val instructor: InstructorInfo? = null,
    val showFollowButton: Boolean? = null
)

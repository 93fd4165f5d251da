package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either may be absent when decoding.
 */
@Serializable
data class InstructorCardWrapper(
    val instructor: InstructorData? = null,
    val showFollowButton: Boolean? = null
)

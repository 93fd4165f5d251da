/*
 * Student profile payload decoded from the wrapper's data field.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let absent keys decode.
 */
@Serializable
data class StudentProfileData(
    val user: ProfileUser? = null,
    @SerialName("Code")
    val code: Int? = null,
    val downloadVideoLimit: Int? = null
)

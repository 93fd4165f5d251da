/*
 * Serializable instructor reference whose id maps to the "_id" key; both fields default to null.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InstructorInfo(
    @SerialName("_id") val id: String? = null,
    val name: String? = null,
)

/*
 * Response envelope pairing status, code and message with the profile payload.
 */
package com.selvario.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The code field is read from the JSON key Code.
 */
@Serializable
data class StudentProfileResponseWrapper(
    val statusCode: Int? = null,
    @SerialName("Code")
    val code: Int? = null,
    val message: String? = null,
    val data: StudentProfileData? = null
)

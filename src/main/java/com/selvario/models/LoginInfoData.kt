/*
 * Holds a flag and two nullable strings; each falls back to its default when absent from decoded
 * input.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginInfoData(
    val showGovExamLinks: Boolean = false,
    val supportEmail: String? = null,
    val supportPhone: String? = null
)

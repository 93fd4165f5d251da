/*
 * Pairs a success flag with optional LoginInfoData; absent fields decode as false and null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginInfoResponseWrapper(
    val success: Boolean = false,
    val data: LoginInfoData? = null
)

/*
 * Carries the optional, null-defaulting fields of a login request in a form kotlinx serialization
 * can encode and decode.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val dialCode     : String? = null,
    val phone        : String? = null,
    val email        : String? = null,
    val otp          : String? = null,
    val password     : String? = null,
    val deviceToken  : String? = null,
    val deviceId     : String? = null,
    val platform     : String? = null,
    val deviceDetails: String? = null,
    private var errorMessage: String? = null,
) {
    /**
     * The only way to change the private errorMessage after construction; as a constructor
     * property, its value also counts in equals, hashCode and copy.
     */
    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }
}

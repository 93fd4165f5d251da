/*
 * Holds the fields of a registration request as a serializable data class, every field nullable
 * and null by default, with an error message that can be set afterwards.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NewRegisterRequest(
    val name: String? = null,
    val email: String? = null,
    val emailOtp: String? = null,
    val dialCode: String? = null,
    val mobile: String? = null,
    val phoneOtp: String? = null,
    val password: String? = null,
    private var errorMessage: String? = null,
    val deviceToken: String? = null,
    val deviceId: String? = null,
    val platform: String? = null,
    val deviceDetails: String? = null
) {
    /**
     * The only outside way to change errorMessage; as a constructor property it still counts in
     * equals, hashCode and copy.
     */
    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }

}

/*
 * Serializable merchant reply; token, environment and message may be absent and default to null.
 */
package com.selvario.components.payment.esewa.models

import kotlinx.serialization.Serializable

@Serializable
data class EsewaMerchantResponse(
    val merchantAuthToken: String? = null,
    val environment: String? = null,
    val message: EsewaMerchantMessage? = null
){
    /**
     * Empty companion lets extension functions be attached to the type itself.
     */
    companion object
}

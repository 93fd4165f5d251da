/*
 * Bundles an eSewa login response with a cookie string in one value.
 */
package com.selvario.components.payment.esewa.models

data class EsewaLoginResult(
    val loginResponse: EsewaLoginResponse,
    val cookie: String
)

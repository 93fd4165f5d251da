/*
 * Wraps a status code and message around an optional TermsResponse payload in data.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TermsResponseWrapper(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: TermsResponse? = null
) {
    companion object
}

/*
 * Wraps the test state payload with a status code and message.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class TestStateResponseWrapper(
    val statusCode: Int? = null,
    val message: String? = null,
    val data: TestStateResponse? = null
)

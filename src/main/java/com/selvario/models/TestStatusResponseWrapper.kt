/*
 * Models a serializable status reply with an optional success flag, message and data.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode as null.
 */
@Serializable
data class TestStatusResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: TestStatusData? = null
)

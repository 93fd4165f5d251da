/*
 * Serializable baseboard details; all four strings are required, so each must be present when
 * decoded.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class BaseboardInfo(
    val manufacturer: String,
    val model: String,
    val version: String,
    val serialNumber: String,
)

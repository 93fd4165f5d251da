/*
 * Holds firmware text fields; @Serializable lets kotlinx.serialization encode and decode it.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class FirmwareInfo(
    val manufacturer: String,
    val name: String,
    val description: String,
    val version: String,
    val releaseDate: String,
)

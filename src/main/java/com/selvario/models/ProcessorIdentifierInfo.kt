/*
 * Immutable record of one processor's identity details and vendor frequency, encodable and
 * decodable with kotlinx.serialization.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so renaming a property changes the encoded format.
 */
@Serializable
data class ProcessorIdentifierInfo(
    val vendor: String,
    val name: String,
    val family: String,
    val model: String,
    val stepping: String,
    val processorID: String,
    val identifier: String,
    val isCpu64bit: Boolean,
    val vendorFreq: Long,
    val microarchitecture: String
)

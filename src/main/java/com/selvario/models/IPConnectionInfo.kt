/*
 * Serializable record of one IP connection with its endpoints, state, queue sizes and owning
 * process id; every field is required because none has a default.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class IPConnectionInfo(
    val type: String,
    val localAddress: List<Byte>,
    val localPort: Int,
    val foreignAddress: List<Byte>,
    val foreignPort: Int,
    val state: String,
    val transmitQueue: Int,
    val receiveQueue: Int,
    val owningProcessId: Int
)

/*
 * Hardware identity record; with no defaults, decoding needs all six keys present.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ComputerSystemInfo(
    val manufacturer: String,
    val model: String,
    val serialNumber: String,
    val hardwareUUID: String,
    val firmware: FirmwareInfo,
    val baseboard: BaseboardInfo
)

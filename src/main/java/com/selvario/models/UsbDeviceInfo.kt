package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * A USB device as OSHI reports it, with the devices attached to it.
 */
@Serializable
data class UsbDeviceInfo(
    val name: String,
    val vendor: String,
    val vendorId: String,
    val productId: String,
    val serialNumber: String,
    val uniqueDeviceId: String,
    val connectedDevices: List<UsbDeviceInfo>
)

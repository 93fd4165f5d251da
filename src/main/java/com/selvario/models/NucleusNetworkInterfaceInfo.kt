package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; every reading may be null.
 */
@Serializable
data class NucleusNetworkInterfaceInfo(
    val interfaceName: String?,
    val totalReceived: Long?,
    val totalTransmitted: Long?,
    val packetsReceived: Long?,
    val packetsTransmitted: Long?,
    val errorsOnReceived: Long?,
    val errorsOnTransmitted: Long?,
    val macAddress: String?,
    val maxTransmissionUnit: Long?
)

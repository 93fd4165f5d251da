/*
 * Holds one network interface's identity, addresses, link status and traffic counters with a
 * timestamp, as a single serializable record.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; no property has a default, so decoding fails
 * unless every field is present.
 */
@Serializable
data class NetworkIFInfo(
    val name: String,
    val index: Int,
    val displayName: String,
    val ifAlias: String,
    val ifOperStatus: String,
    val mtu: Long,
    val macaddr: String,
    val iPv4addr: List<String>,
    val subnetMasks: List<Short>,
    val iPv6addr: List<String>,
    val prefixLengths: List<Short>,
    val ifType: Int,
    val ndisPhysicalMediumType: Int,// NDIS_PHYSICAL_MEDIUM type
    val isConnectorPresent: Boolean,
    val bytesRecv: Long,
    val bytesSent: Long,
    val packetsRecv: Long,
    val packetsSent: Long,
    val inErrors: Long,
    val outErrors: Long,
    val inDrops: Long,
    val collisions: Long,
    val speed: Long,
    val timeStamp : Long,
    val isKnownVmMacAddr: Boolean

)

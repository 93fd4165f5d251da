package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every key must appear when decoding.
 */
@Serializable
data class InternetProtocolStatsInfo(
    val tcpV4: TcpStatsInfo,
    val tcpV6: TcpStatsInfo,
    val udpV4: UdpStatsInfo,
    val udpV6: UdpStatsInfo,

    // Required in the serialized form, but may be null
    val connections: List<IPConnectionInfo>?
) {
    companion object
}

package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * OSHI UDP counters; HardwareCollector builds it positionally, so keep this order.
 */
@Serializable
data class UdpStatsInfo(
    val datagramsSent: Long,
    val datagramsReceived: Long,
    val datagramsNoPort: Long,
    val datagramsReceivedErrors: Long
)

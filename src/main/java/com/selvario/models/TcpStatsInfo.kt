package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * OSHI TCP counters; HardwareCollector builds it positionally, so keep this order.
 */
@Serializable
data class TcpStatsInfo(
    val connectionsEstablished: Long,
    val connectionsActive: Long,
    val connectionsPassive: Long,
    val connectionFailures: Long,
    val connectionsReset: Long,
    val segmentsSent: Long,
    val segmentsReceived: Long,
    val segmentsRetransmitted: Long,
    val inErrors: Long,
    val outResets: Long
)

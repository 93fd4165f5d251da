package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Swap and virtual memory figures, as OSHI reports them.
 */
@Serializable
data class VirtualMemoryInfo(
    val swapTotal: Long,
    val swapUsed: Long,
    val virtualMax: Long,
    val virtualInUse: Long,
    val swapPagesIn: Long,
    val swapPagesOut: Long
)

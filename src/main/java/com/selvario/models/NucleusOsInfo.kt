package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; every reading may be null.
 */
@Serializable
data class NucleusOsInfo(
    val name: String?,
    val kernelVersion: String?,
    val osVersion: String?,
    val longOsVersion: String?,
    val hostName: String?,
    val distributionId: String?,
    val architecture: String?,
    val uptime: Long?,
    val bootTime: Long?
)

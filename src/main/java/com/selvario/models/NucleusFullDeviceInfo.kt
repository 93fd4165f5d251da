/*
 * Gathers per-area device records for operating system, hardware, networks, users, processes,
 * power and idle time into one serializable value.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every key; nullable ones accept null, and
 * processes is the only list that may be null.
 */
@Serializable
data class NucleusFullDeviceInfo(
    val nucleusAvailable: Boolean,
    val os: NucleusOsInfo?,
    val memory: NucleusMemoryInfo?,
    val cpu: NucleusCpuInfo?,
    val disks: List<NucleusDiskInfo>,
    val components: List<NucleusComponentInfo>,
    val gpus: List<NucleusGpuInfo>,
    val networks: List<NucleusNetworkInterfaceInfo>,
    val processes: List<NucleusProcessInfo>?,
    val users: List<NucleusUserInfo>,
    val motherboard: NucleusMotherboardInfo?,
    val product: NucleusProductInfo?,
    val battery: NucleusBatteryInfo?,
    val connectivity: NucleusConnectivityInfo?,
    val idleTimeSeconds: Long?
)

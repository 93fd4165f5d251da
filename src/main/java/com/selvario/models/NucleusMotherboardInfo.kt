package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Built positionally by FullDeviceInfoCollector; every attribute may be null.
 */
@Serializable
data class NucleusMotherboardInfo(
    val assetTag: String?,
    val name: String?,
    val serialNumber: String?,
    val vendor: String?,
    val version: String?
)

/*
 * Serializable record for one CPU core, held in NucleusCpuInfo's cpus list; every field is
 * nullable.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusCpuCoreInfo(

    val name: String?,
    val vendorId: String?,
    val brand: String?,
    val frequency: Long?,
    val cpuUsage: Float?

)

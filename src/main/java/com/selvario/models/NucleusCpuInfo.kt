/*
 * Serializable CPU summary; the cpus list is non-null, unlike the nullable usage and core-count
 * fields.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusCpuInfo(

    val globalCpuUsage: Float?,
    val physicalCoreCount: Int?,
    val cpus: List<NucleusCpuCoreInfo>

)

/*
 * Serializable snapshot of operating system details that nests the version record; every property
 * declared here is non-null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * The nested FileSystemInfo and InternetProtocolStatsInfo types need their own serializers for
 * this annotation to compile.
 */
@Serializable
data class OperatingSystemInfo(
    val family: String,
    val manufacturer: String,
    val version: OSVersionInfoData,
    val processCount: Int,
    val threadCount: Int,
    val bitness: Int,
    val systemUptime: Long,
    val systemBootTime: Long,
    val isElevated: Boolean,
    val fileSystem: FileSystemInfo,
    val vm: String,
    val internetProtocolStats: InternetProtocolStatsInfo,
    val computerId: String
)

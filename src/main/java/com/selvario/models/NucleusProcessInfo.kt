/*
 * Carries one process's details as an immutable value that kotlinx.serialization can encode and
 * decode; only cmd is non-null, and every other field may be null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class NucleusProcessInfo(
    val pid: Long?,
    val name: String?,
    val exe: String?,
    val memory: Long?,
    val virtualMemory: Long?,
    val cpuUsage: Float?,
    val status: String?,
    val startTime: Long?,
    val runTime: Long?,
    val parentPid: Long?,
    val cmd: List<String>,
    val cwd: String?,
    val root: String?
)

/*
 * Serializable record of one disk: its identity, size, read and write counters, queue length,
 * transfer time, timestamp and partitions.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails whenever any key is missing.
 */
@Serializable
data class DiskStoreInfo(
    val name: String,
    val model: String,
    val serial: String,
    val size: Long,
    val reads: Long,
    val readBytes: Long,
    val writes: Long,
    val writeBytes: Long,
    val currentQueueLength: Long,
    val transferTime: Long,
    val timeStamp: Long,
    val partitions: List<PartitionInfo>
)

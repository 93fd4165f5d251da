/*
 * Serializable description of one processor cache: its level, associativity, line size, total size
 * and type.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class ProcessorCacheInfo(
    val level: Byte,
    val associativity: Byte,
    val lineSize: Short,
    val cacheSize: Int,
    val type: String,
)

/*
 * Serializable wrapper around an optional list of StatItem entries; the list is null when absent.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class StatsWrapper(
    val stats: List<StatItem>? = null
)

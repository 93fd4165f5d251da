package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Display information with EDID data
 */
@Serializable
data class DisplayInfo(
    val edid: List<Byte>
)

package com.selvario.models

import kotlinx.serialization.Serializable

// Temperature readings of a single component.
@Serializable
data class NucleusComponentInfo(
    val label: String?,
    val temperature: Float?,
    val max: Float?,
    val critical: Float?
)

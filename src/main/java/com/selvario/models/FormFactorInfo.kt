/*
 * Serializable record of form factor, built-in trackpad presence and camera entries.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class FormFactorInfo(
    val hasBuiltinTrackpad: Boolean,
    val cameras: List<CameraEntry>,
    val deviceFormFactor: String,
)

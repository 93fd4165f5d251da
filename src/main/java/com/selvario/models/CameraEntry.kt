/*
 * Serializable pair of a camera name and whether it is built in.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class CameraEntry(
    val name: String,
    val isBuiltIn: Boolean
)

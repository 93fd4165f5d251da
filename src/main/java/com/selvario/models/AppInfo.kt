/*
 * Serializable holder for one version string, which decoding requires.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val version: String
)

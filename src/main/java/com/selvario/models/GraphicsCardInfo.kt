/*
 * Serializable graphics card record; name, id, vendor and version are strings, vRam a Long.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class GraphicsCardInfo(
    val name:        String,
    val deviceId:    String,
    val vendor:      String,
    val versionInfo: String,
    val vRam:        Long,
)

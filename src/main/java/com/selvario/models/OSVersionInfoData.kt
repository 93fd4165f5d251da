/*
 * Serializable OS version, code name and build number, each possibly null.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class OSVersionInfoData(
    val version: String?,
    val codeName: String?,
    val buildNumber: String?
)

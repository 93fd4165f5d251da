/*
 * Describes an available app update, read through kotlinx.serialization.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as no update, version code 0 and empty text.
 */
@Serializable
data class AppUpdateInfo(
    val updateAvailable: Boolean = false,
    val isCompulsory: Boolean = false,
    val latestVersionCode: Long = 0L,
    val latestVersion: String = "",
    val title: String = "",
    val message: String = "",
    val releaseNotes: List<String> = emptyList(),
    val storeUrl: String? = null
)

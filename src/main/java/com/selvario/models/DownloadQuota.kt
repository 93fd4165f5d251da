/*
 * Works out how many downloads are left from a maximum and a used count.
 */
package com.selvario.models

import kotlinx.serialization.Serializable

@Serializable
data class DownloadQuota(
    val maxDownloads: Int = 0,
    val currentDownloads: Int = 0
) {
    /**
     * The result is clamped at zero, so a maximum of 5 with 7 used gives 0, not -2.
     */
    val remaining: Int
        get() = (maxDownloads - currentDownloads).coerceAtLeast(0)

    val isExhausted: Boolean
        get() = remaining <= 0

    val usage: String
        get() = "$currentDownloads/$maxDownloads"
}

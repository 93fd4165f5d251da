/*
 * Holds storage byte counts and downloaded-video totals, deriving fractions and size strings anew
 * on each read.
 */
package com.selvario.models

data class StorageInfo(
    val totalBytes : Long = 0,
    val usedBytes : Long = 0,
    val availableBytes : Long = 0,
    val downloadedVideosBytes : Long = 0,
    val downloadedVideoCount  : Int = 0
){

    /**
     * Yields 0f unless totalBytes is positive, avoiding division by zero; 25 used of 100 gives
     * 0.25.
     */
    val usedFraction: Float  get() = if ( totalBytes > 0) usedBytes.toFloat() / totalBytes else 0f
    val downloadedVideosFraction: Float get() = if ( totalBytes > 0) downloadedVideosBytes.toFloat() / totalBytes else 0f

    val formattedAvailable: String get() = formatFileSize(availableBytes)
    val formattedTotal: String get() = formatFileSize(totalBytes)
    val formattedDownloadedVideos: String get() = formatFileSize(downloadedVideosBytes)
}

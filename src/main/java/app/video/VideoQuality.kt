/*
 * Holds one video rendition: its bitrate, resolution label and URL.
 */
package app.video

data class VideoQuality(
    val bitrate: Double,
    val resolution: String,
    val url: String
)

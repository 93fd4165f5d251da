/*
 * Fetches an HLS master playlist and turns each variant stream into a VideoQuality. parse reads
 * the whole text and scans it line by line. Each #EXT-X-STREAM-INF tag is paired with the first
 * URI line after it. Its attributes supply bandwidth and resolution, and its URI is resolved
 * against the playlist URL.
 */
package playlist

import app.di7.DispatcherProvider
import app.video.VideoQuality
import java.net.URI
import kotlinx.coroutines.withContext

/** The variants of an HLS master playlist, offered as download qualities. */
data class PlaylistInfo(val variants: List<VideoQuality>)

/**
 * Reads an HLS master playlist from its URL and lists its #EXT-X-STREAM-INF variants, each with
 * its bandwidth, its resolution and its URL resolved against the playlist's URL.
 */
class PlaylistParser {
    /**
     * Runs the blocking fetch on the dispatcher that DispatcherProvider gives. A bad URL or a
     * failed read throws to the caller.
     */
    suspend fun parse(url: String): PlaylistInfo = withContext(DispatcherProvider.getDispatcher()) {
        // Trimming lets the prefix checks below match lines that carry leading or trailing spaces.
        val lines = URI(url).toURL().readText().lines().map { it.trim() }
        val variants = lines.mapIndexedNotNull { i, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF:")) return@mapIndexedNotNull null
            // Splits KEY=value pairs, and quoted values keep their commas.
            // BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS="avc1.4d401f,mp4a.40.2" gives three
            // entries, with the quotes stripped.
            val attrs = Regex("([A-Z-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))
                .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
            // Skips blank lines and tag lines after the tag; a tag with no URI line after it
            // yields no variant.
            val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                ?: return@mapIndexedNotNull null
            // A missing or non-numeric BANDWIDTH gives 0.0 and a missing RESOLUTION gives "". A
            // relative "720p/index.m3u8" in ".../a/master.m3u8" resolves to
            // ".../a/720p/index.m3u8".
            VideoQuality(
                bitrate = attrs["BANDWIDTH"]?.toDoubleOrNull() ?: 0.0,
                resolution = attrs["RESOLUTION"] ?: "",
                url = URI(url).resolve(uri).toString()
            )
        }
        // Variants keep playlist order; a playlist with no stream tags gives an empty list.
        PlaylistInfo(variants)
    }
}

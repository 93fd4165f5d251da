package app.bookmarks

import app.data2.DownloadStore
import app.network3.ContentApiClient
import com.selvario.models.VideoInfo

/**
 * Fetches the bytes for [info] through [connection] and stores them under
 * [fileName] in [chapterRepository]. Any failure is ignored.
 */
suspend fun saveVideoFile(
    connection: ContentApiClient,
    chapterRepository: DownloadStore,
    info: VideoInfo?,
    fileName: String
) {
    try {
        // A null info or thumbnail throws here and the catch below swallows it, so nothing is
        // saved.
        val bytes = connection.fetchBytes(info!!.thumb!!)
        chapterRepository.saveFile(fileName, bytes)
    } catch (e: Exception) {
        // Failures are silently ignored.
    }
}

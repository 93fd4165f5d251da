/*
 * A standalone thumbnail fetch and save that takes its client and store as arguments rather than
 * from a view model.
 */
package app.bookmarks

import app.data2.DownloadStore
import app.network3.ContentApiClient
import com.selvario.models.VideoInfo

/**
 * Fetches the thumbnail of [info] through [connection] and stores it under
 * [fileName] in [downloadStore]. Any failure is ignored.
 */
suspend fun saveThumbnail(
    connection: ContentApiClient,
    downloadStore: DownloadStore,
    info: VideoInfo?,
    fileName: String
) {
    try {
        // A null info or thumbnail throws here and the catch below swallows it, so nothing is
        // saved.
        val bytes = connection.fetchBytes(info!!.thumb!!)
        // Reached only after fetchBytes returns, so a failed fetch writes nothing.
        downloadStore.saveFile(fileName, bytes)
    } catch (e: Exception) {
        // Failures are silently ignored.
    }
}

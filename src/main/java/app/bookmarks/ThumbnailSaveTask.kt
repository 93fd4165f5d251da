/*
 * Fetches the thumbnail of videoInfo through the view model's apiClient and saves the bytes in
 * downloadStore under downloadId. The task returns nothing, so callers cannot tell whether a file
 * was written.
 */
package app.bookmarks

import com.selvario.models.VideoInfo
import kotlinx.coroutines.CoroutineScope

internal class ThumbnailSaveTask(
    private val viewModel: VideoViewerViewModel,
    private val videoInfo: VideoInfo?,
    private val downloadId: String,
) {
    suspend fun CoroutineScope.runCoroutine() {
        // Failures while fetching or saving the thumbnail are ignored.
        try {
            // Either assertion throws when its value is null, and that exception is swallowed
            // below like any fetch failure.
            val bytes = viewModel.apiClient.fetchBytes(videoInfo!!.thumb!!)
            viewModel.downloadStore.saveFile(downloadId, bytes)
        } catch (e: Exception) {
        }
    }
}

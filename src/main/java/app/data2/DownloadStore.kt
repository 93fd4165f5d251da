/*
 * Download storage with every operation stubbed. Saves, deletes and progress writes ignore their
 * input, and lookups return null or an empty list. Starting a download is refused through
 * DesktopDownloads.
 */
package app.data2

import app.video.VideoQuality
import com.selvario.models.StorageInfo
import com.selvario.models.VideoInfo
import com.selvario.models.DownloadStatus
import com.selvario.models.DownloadedVideoMeta

class DownloadStore {
    suspend fun saveMeta(meta: DownloadedVideoMeta) { }
    /**
     * Returns null for any id, so callers find no stored meta.
     */
    suspend fun getMeta(id: String): DownloadedVideoMeta? = null
    suspend fun getAllMeta(): List<DownloadedVideoMeta> = emptyList()
    suspend fun deleteMeta(id: String) { }
    suspend fun saveProgress(id: String, value: DownloadStatus) { }
    /**
     * Returns null instead of a saved file path, and no bytes are kept.
     */
    suspend fun saveFile(id: String, bytes: ByteArray): String? = null
    suspend fun readFile(id: String): ByteArray? = null
    suspend fun deleteFile(id: String) { }
    /**
     * Stats come from a default-constructed StorageInfo, not from stored files.
     */
    suspend fun getStats(): StorageInfo = StorageInfo()

    // Desktop has no downloader: DesktopDownloads refuses at once, and its cancel action is
    // handed back.
    suspend fun startDownload(
        id: String, variant: VideoQuality, info: VideoInfo?, token: String, studentId: String, key: String
    ): () -> Unit = DesktopDownloads.unsupportedDownload(
        url = variant.url, outputPath = id, username = studentId, password = key, token = token,
        someFlags = "", onSuccess = { }, onError = { }, onProgress = { }
    )
}

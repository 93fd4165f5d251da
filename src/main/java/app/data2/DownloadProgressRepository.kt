/*
 * Declares download tracking by id: list all, fetch one, remove one, or observe one as a flow of
 * updates.
 */
package app.data2

import com.selvario.models.DownloadInfo
import kotlinx.coroutines.flow.Flow

interface DownloadProgressRepository {
    fun listDownloads(): List<DownloadInfo>
    /**
     * fetchDownload may return null, so callers must handle a missing download.
     */
    fun fetchDownload(id: String): DownloadInfo?
    suspend fun removeDownload(id: String)
    fun observeDownload(id: String): Flow<DownloadInfo>
}

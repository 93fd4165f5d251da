/*
 * Fulfils the DownloadProgressRepository contract with no backing store, so every id, known or
 * not, is treated as absent.
 */
package app.data2

import com.selvario.models.DownloadInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Holds nothing: the list is empty, fetch returns null, removals do nothing, and observe completes
 * without emitting.
 */
class StubDownloadProgressRepository : DownloadProgressRepository {
    override fun listDownloads(): List<DownloadInfo> = emptyList()
    override fun fetchDownload(id: String): DownloadInfo? = null
    override suspend fun removeDownload(id: String) { }
    /**
     * An empty flow body completes at once, so a collector's loop runs zero times and collect
     * returns.
     */
    override fun observeDownload(id: String): Flow<DownloadInfo> = flow { }
}

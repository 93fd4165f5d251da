package app.data2

import com.selvario.models.DownloadInfo
import kotlinx.coroutines.flow.Flow

interface UserRepository {
    fun listUsers(): List<DownloadInfo>
    /**
     * fetchUser may return null, so callers must handle a missing user.
     */
    fun fetchUser(id: String): DownloadInfo?
    suspend fun saveUser(id: String)
    fun observeUser(id: String): Flow<DownloadInfo>
}

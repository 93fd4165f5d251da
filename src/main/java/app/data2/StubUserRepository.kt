package app.data2

import com.selvario.models.DownloadInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Holds nothing: the list is empty, fetch returns null, saves are dropped, and observe completes
 * without emitting.
 */
class StubUserRepository : UserRepository {
    override fun listUsers(): List<DownloadInfo> = emptyList()
    override fun fetchUser(id: String): DownloadInfo? = null
    override suspend fun saveUser(id: String) { }
    override fun observeUser(id: String): Flow<DownloadInfo> = flow { }
}

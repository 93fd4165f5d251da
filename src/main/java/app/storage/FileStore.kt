package app.storage

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.delete
import io.github.vinceglb.filekit.exists
import io.github.vinceglb.filekit.filesDir
import io.github.vinceglb.filekit.readString
import io.github.vinceglb.filekit.writeString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileStore {

    // Resolves the file name against the storage root directory.
    private fun resolveFile(name: String): PlatformFile = PlatformFile(FileKit.filesDir, name)

    suspend fun writeFile(name: String, content: String) {
        withContext(Dispatchers.IO) {
            val file = resolveFile(name)
            file.writeString(content)
        }
    }

    suspend fun readFile(name: String): String? {
        return withContext(Dispatchers.IO) {
            val file = resolveFile(name)
            // A false result from exists() yields null instead of reading the file.
            if (!file.exists()) {
                return@withContext null
            }
            file.readString()
        }
    }

    suspend fun deleteFile(name: String) {
        withContext(Dispatchers.IO) {
            val file = resolveFile(name)
            // Deletion is skipped when exists() is false, so a missing name does nothing.
            if (file.exists()) {
                file.delete(false)
            }
        }
    }
}

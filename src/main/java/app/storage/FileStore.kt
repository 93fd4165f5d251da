package app.storage

import hp.a
import hp.b
import hp.c
import hp.e
import hp.g
import kotlinx.coroutines.ab
import kotlinx.coroutines.withContext

class FileStore {

    // Resolves the file name against the storage root directory.
    private fun resolveFile(name: String): c = g.a(b.a(a.a), name)

    suspend fun writeFile(name: String, content: String) {
        withContext(ab.d()) {
            val file = resolveFile(name)
            g.a(file, content)
        }
    }

    suspend fun readFile(name: String): String? {
        return withContext(ab.d()) {
            val file = resolveFile(name)
            // A false result from e.c yields null instead of reading the file.
            if (!e.c(file)) {
                return@withContext null
            }
            g.b(file)
        }
    }

    suspend fun deleteFile(name: String) {
        withContext(ab.d()) {
            val file = resolveFile(name)
            // Deletion is skipped when e.c is false, so a missing name does nothing.
            if (e.c(file)) {
                e.a(file, false)
            }
        }
    }
}

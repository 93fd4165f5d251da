/*
 * Writes and reads whole byte arrays as files, one folder per student id plus a shared folder,
 * switching to the provided dispatcher for file work.
 */
package app.data

import app.di7.DispatcherProvider
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.filesDir
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.withContext

/**
 * Byte cache on disk under FileKit's files directory; an entry saved for one student id is read
 * back only with that id (null is the shared space).
 */
class CacheStore(private val root: File = File(FileKit.filesDir.file, "cache")) {

    /**
     * Example: key "a b" with sid "7" maps to cache/s_7/a+b. Encoding stops slashes in keys or ids
     * from making subfolders, and the "s_" prefix keeps an id of "shared" apart from the shared
     * folder.
     */
    private fun fileOf(key: String, sid: String?): File =
        File(File(root, sid?.let { "s_" + URLEncoder.encode(it, "UTF-8") } ?: "shared"), URLEncoder.encode(key, "UTF-8"))

    suspend fun save(key: String, bytes: ByteArray, sid: String?) = withContext(DispatcherProvider.getDispatcher()) {
        val file = fileOf(key, sid)
        // The first save for a sid finds no folder, so it is created before writing.
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
    }

    suspend fun load(key: String, sid: String?): ByteArray? = withContext(DispatcherProvider.getDispatcher()) {
        // A missing entry gives null rather than throwing.
        fileOf(key, sid).takeIf { it.isFile }?.readBytes()
    }
}

/*
 * Keeps string settings in memory and mirrors every change to one JSON file. Reads and saves share
 * a lock on the map. observe hands out one StateFlow per key, created on first request and updated
 * by save.
 */
package app.storage2

import app.data.JsonConfig
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.filesDir
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString

/**
 * String preferences (token, student id, name…), kept in one JSON file under FileKit's files
 * directory and observable per key.
 */
class KeyValueStore(private val file: File = File(FileKit.filesDir.file, "preferences.json")) {

    /**
     * The file is read once, at construction. A missing or unreadable file starts an empty map.
     */
    private val values: MutableMap<String, String> =
        runCatching { JsonConfig.json.decodeFromString<Map<String, String>>(file.readText()) }.getOrDefault(emptyMap()).toMutableMap()

    private val flows = ConcurrentHashMap<String, MutableStateFlow<String?>>()

    fun get(key: String): String? = synchronized(values) { values[key] }

    /** A null value removes the key. */
    fun save(key: String, value: String?) {
        synchronized(values) {
            if (value == null) values.remove(key) else values[key] = value
            file.parentFile?.mkdirs()
            // Each save rewrites the whole file from a copy of the map.
            file.writeText(JsonConfig.json.encodeToString(values.toMap()))
        }
        // This runs outside the lock, and only keys that have been observed have a flow to update.
        flows[key]?.value = value
    }

    fun observe(key: String): StateFlow<String?> =
        flows.getOrPut(key) { MutableStateFlow(get(key)) }.asStateFlow()
}

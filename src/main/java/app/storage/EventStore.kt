/*
 * Persists pending analytics events as one JSON file holding the whole list plus a save timestamp.
 * Appending and dropping both load the current list first and then rewrite the full file, so each
 * change costs a read and a write. A file that fails to decode is deleted and treated as empty.
 */
package app.storage

import com.selvario.models.PersistedEventBatch
import com.selvario.models.TrackEventRequest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val ANALYTICS_PENDING_EVENTS_FILE = "analytics_pending_events.json"

class EventStore(
    private val json: Json,
    private val fileStorage: FileStore
) {
    suspend fun appendEvents(events: List<TrackEventRequest>) {
        // An empty input leaves the file and its timestamp untouched.
        if (events.isEmpty()) return
        val existing = loadEvents()
        val updated = existing + events
        val payload = PersistedEventBatch(
            events = updated,
            savedAtMs = Clock.currentTimeMillis()
        )
        fileStorage.writeFile(ANALYTICS_PENDING_EVENTS_FILE, json.encodeToString(payload))
    }

    suspend fun loadEvents(): List<TrackEventRequest> {
        return try {
            // A missing or blank file counts as no events; this return leaves the whole function.
            val raw = fileStorage.readFile(ANALYTICS_PENDING_EVENTS_FILE)?.takeIf { it.isNotBlank() }
                ?: return emptyList()
            json.decodeFromString<PersistedEventBatch>(raw).events
        } catch (e: Exception) {
            // A corrupt file is deleted so later loads start clean, and the events it held are
            // lost.
            clearEvents()
            emptyList<TrackEventRequest>()
        }
    }

    suspend fun clearEvents() {
        try {
            fileStorage.deleteFile(ANALYTICS_PENDING_EVENTS_FILE)
        } catch (e: Exception) {
            // a failed deletion is ignored
        }
    }

    suspend fun dropEvents(count: Int) {
        // The oldest count events are removed, e.g. five stored with count 2 leaves the last
        // three; a count at or above the size empties the list, and drop throws on a negative
        // count.
        val remaining = loadEvents().drop(count)
        if (remaining.isEmpty()) {
            clearEvents()
            return
        }
        val payload = PersistedEventBatch(
            events = remaining,
            savedAtMs = Clock.currentTimeMillis()
        )
        fileStorage.writeFile(ANALYTICS_PENDING_EVENTS_FILE, json.encodeToString(payload))
    }
}

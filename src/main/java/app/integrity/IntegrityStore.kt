/*
 * Every value is stored as a string under a fixed key. Each getter reads and converts on every
 * access, so there is no in-memory copy to keep in step with the store.
 */
package app.integrity

import app.storage2.KeyValueStore
import com.selvario.models.CheckinState

/**
 * The check-in engine's persisted state (state, trigger reason, user, time and version of the last
 * verified check-in, security level), kept in the app's KeyValueStore so that a restart resumes it.
 */
class IntegrityStore(private val store: KeyValueStore) {
    /**
     * A missing value and a name that is not a CheckinState constant both read as Idle, because
     * valueOf throws on unknown names and runCatching turns that into null.
     */
    val state: CheckinState
        get() = store.get(STATE)?.let { runCatching { CheckinState.valueOf(it) }.getOrNull() } ?: CheckinState.Idle
    val userId: String? get() = store.get(USER_ID)
    val reason: String? get() = store.get(REASON)
    /**
     * A missing or non-numeric time reads as 0.
     */
    val lastCheckinTime: Long get() = store.get(LAST_TIME)?.toLongOrNull() ?: 0L
    val lastCheckinVersion: String? get() = store.get(LAST_VERSION)

    fun saveState(state: CheckinState) = store.save(STATE, state.name)
    fun saveUserId(userId: String) = store.save(USER_ID, userId)
    fun saveReason(reason: String) = store.save(REASON, reason)
    fun saveLastCheckinTime(time: Long) = store.save(LAST_TIME, time.toString())
    fun saveLastCheckinVersion(version: String) = store.save(LAST_VERSION, version)
    fun saveSecLevel(secLevel: String) = store.save(SEC_LEVEL, secLevel)

    private companion object {
        const val STATE = "checkin_state"
        const val USER_ID = "checkin_user_id"
        const val REASON = "checkin_reason"
        const val LAST_TIME = "checkin_last_time"
        const val LAST_VERSION = "checkin_last_version"
        const val SEC_LEVEL = "checkin_sec_level"
    }
}

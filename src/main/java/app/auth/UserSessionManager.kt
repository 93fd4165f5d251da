/*
 * Stores and clears the signed-in student's keys, with one Mutex around every write, so a sign-in,
 * a status refresh and a logout never interleave. saveSession and handleResponse write the token
 * and then the student fields, while process rewrites only the student fields. awaitReady lets a
 * reader wait until a write in progress ends.
 */
package app.auth

import app.storage2.KeyValueStore
import com.selvario.models.LoginResponseWrapper
import com.selvario.models.RegisterResponseWrapper
import com.selvario.models.StatusResponseModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in student's session, kept in KeyValueStore under token, name, user_email, user_role,
 * image_uri, phone_number and student_id. The auth client reads "token" from the same store, so it
 * carries the token as soon as a sign-in is saved; logout clears every key.
 */
class UserSessionManager(private val store: KeyValueStore) {
    private val mutex = Mutex()

    /** After sign-in: the token and the student of the login response. */
    suspend fun saveSession(response: LoginResponseWrapper) {
        // A response without data changes nothing, so an earlier session stays.
        val data = response.data ?: return
        mutex.withLock {
            store.save("token", data.accessToken)
            // A null user still saves the token but keeps whatever student fields were stored
            // before.
            data.user?.run { saveStudent(id, fullName, email, role, avatar, mobile) }
        }
    }

    /** After registration or a password reset, which sign the student in the same way. */
    suspend fun handleResponse(response: RegisterResponseWrapper) {
        val data = response.data ?: return
        mutex.withLock {
            store.save("token", data.accessToken)
            data.user?.run { saveStudent(id, fullName, email, role, avatar, mobile) }
        }
    }

    /** The start-up status refreshes the stored student; the token stays. */
    suspend fun process(status: StatusResponseModel) {
        val user = status.auth?.user ?: return
        mutex.withLock { user.run { saveStudent(id, fullName, email, role, avatar, mobile) } }
    }

    /** Returns once no session write is in progress. */
    suspend fun awaitReady() = mutex.withLock { }

    suspend fun clearSession() = mutex.withLock {
        listOf("token", "name", "user_email", "user_role", "image_uri", "phone_number", "student_id").forEach { store.save(it, null) }
    }

    /**
     * Not locked itself, so call it only with the mutex held. Null fields are saved as null and so
     * overwrite older values.
     */
    private fun saveStudent(id: String?, name: String?, email: String?, role: String?, avatar: String?, phone: String?) {
        store.save("student_id", id)
        store.save("name", name)
        store.save("user_email", email)
        store.save("user_role", role)
        store.save("image_uri", avatar)
        store.save("phone_number", phone)
    }
}

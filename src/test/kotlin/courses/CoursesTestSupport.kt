/*
 * signIn registers a student on the test server if missing and stores a fresh token under "token".
 * await suspends until a StateFlow value meets the condition, or fails after ten seconds.
 */
package courses

import TestApp
import app.storage2.KeyValueStore
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import stubs.StudentRecord

/** Signs [id] in on the stand-in and hands its token to the program, as a login would. */
fun signIn(id: String = "stu-courses", name: String = "Asha Gurung"): String {
    val ctx = TestApp.server.ctx
    // getOrPut keeps an existing record, so signing the same id in twice only issues a new token.
    ctx.students.getOrPut(id) { StudentRecord(id, "9800000000", "secret", name) }
    TestApp.koin.get<KeyValueStore>().save("token", ctx.issueToken(id))
    return id
}

suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T = withTimeout(10_000) { first(condition) }

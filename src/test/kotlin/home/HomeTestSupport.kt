/*
 * Helpers for the home tests, which wait by polling on the test thread and can run code under a
 * different os.name.
 */
package home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.storage2.KeyValueStore
import kotlinx.coroutines.cancel
import stubs.StudentRecord

/** Signs a new student in on the stand-in and gives the program its token; returns the id. */
fun signIn(name: String = "Home Student"): String {
    // nanoTime makes every call a new student, so server records kept per student start empty for
    // it.
    val id = "home-${System.nanoTime()}"
    TestApp.server.ctx.students[id] = StudentRecord(id, "9800000012", "secret", name, "home@example.com")
    TestApp.koin.get<KeyValueStore>().save("token", TestApp.server.ctx.issueToken(id))
    return id
}

/**
 * Polls the condition every 50 ms on the calling thread. Once timeoutMs has passed, check throws
 * IllegalStateException naming what it was waiting for.
 */
fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** Runs [block] as if on [os] (the program picks its platform from os.name); the program starts first as itself. */
fun <T> onOs(os: String, block: () -> T): T {
    // Reading TestApp.koin brings the container up before the property is changed.
    TestApp.koin
    val previous = System.getProperty("os.name")
    System.setProperty("os.name", os)
    // The finally restores the previous os.name even when block throws.
    try { return block() } finally { System.setProperty("os.name", previous) }
}

/** Stops a view model's work (polling, the event stream) once a test is done with it. */
fun ViewModel.stop() = viewModelScope.cancel()

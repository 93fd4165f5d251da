/*
 * Stand-in for the course platform's API server, for runs and tests on this machine: a small Ktor
 * server on 127.0.0.1 whose state lives in memory, seeded from the files in stubs/data, speaking
 * the app's own model classes. Each area's endpoints live in their own file here (…Routes.kt).
 * Start: see README.md.
 */
package stubs

import app.data.JsonConfig
import com.selvario.models.ErrorWrapper
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/** A student known to the stand-in; the account area fills and changes it. */
class StudentRecord(val id: String, var phone: String, var password: String, var name: String, var email: String? = null)

/** The stand-in's shared state and helpers, one per server. */
class StubContext(val dataDir: File) {
    val json = JsonConfig.json
    val students = ConcurrentHashMap<String, StudentRecord>()
    /** bearer token → student id */
    val tokens = ConcurrentHashMap<String, String>()
    /** student id → ids of the courses and packages the student is enrolled in */
    val enrollments = ConcurrentHashMap<String, MutableSet<String>>()
    /** Requests whose address (path and query) contains a key wait until its gate is completed. */
    val holds = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    /** A test's own call: answers requests whose address contains [part] only after [release]. */
    fun hold(part: String) {
        holds[part] = CompletableDeferred()
    }

    fun release(part: String) {
        holds.remove(part)?.complete(Unit)
    }

    inline fun <reified T> seed(name: String): T = json.decodeFromString(File(dataDir, name).readText())

    fun issueToken(studentId: String): String = UUID.randomUUID().toString().also { tokens[it] = studentId }

    /** The student of the call's bearer token; without a valid one, answers 401 and gives null. */
    suspend fun ApplicationCall.student(): StudentRecord? {
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()
        val student = token?.let { tokens[it] }?.let { students[it] }
        if (student == null) {
            respond(HttpStatusCode.Unauthorized, ErrorWrapper(401, "Unauthorized", "Please sign in again."))
        }
        return student
    }
}

class StubServer(val server: EmbeddedServer<*, *>, val ctx: StubContext) {
    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }
    fun stop() = server.stop(100, 500)
}

fun startStubServer(port: Int, dataDir: File = File(System.getProperty("stubs.data.dir", "stubs/data")), wait: Boolean = false): StubServer {
    val ctx = StubContext(dataDir)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json(ctx.json) }
        install(SSE)
        intercept(ApplicationCallPipeline.Plugins) {
            ctx.holds.entries.firstOrNull { call.request.uri.contains(it.key) }?.value?.await()
        }
        routing {
            analyticsRoutes(ctx)
            authRoutes(ctx)
            courseRoutes(ctx)
            testRoutes(ctx)
            checkinRoutes(ctx)
            homeRoutes(ctx)
            paymentRoutes(ctx)
            lessonRoutes(ctx)
        }
    }
    val stub = StubServer(server, ctx)
    server.start(wait = false)
    println("stand-in API server on http://127.0.0.1:${stub.port}/")
    if (wait) Thread.currentThread().join()
    return stub
}

fun main(args: Array<String>) {
    startStubServer(args.getOrNull(0)?.toInt() ?: 8080, wait = true)
}

/*
 * Checks that ErrorMapper turns a server error body, text that is not JSON, and each exception
 * kind into the title and message pair the screens show. It also checks that values written
 * through the KeyValueStore and CacheStore in TestApp's Koin container are read back by newly
 * built instances. The HTTP client comes from the same container, so it reaches the same test
 * server as the program.
 */
package core

import app.auth.NetworkModule
import app.data.CacheStore
import app.error.ErrorMapper
import app.storage2.KeyValueStore
import com.selvario.models.ErrorData
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException

/** The rules the jobs rest on: error mapping, and the stores surviving a new instance (a restart). */
class CoreTest {
    private val koin = TestApp.koin

    @Test
    fun errorMapperTurnsErrorBodiesAndExceptionsIntoErrorData() = runBlocking {
        val mapper = koin.get<ErrorMapper>()
        // the stand-in refuses a call without a session: 401 with an error body
        val response = koin.get<HttpClient>(NetworkModule.nonAuthQualifier).get("v1/student/status")
        // A real 401 body parses into its own title and message. Text that is not JSON, such as
        // "<html>", gives a fixed generic pair instead of throwing.
        assertEquals(ErrorData("Unauthorized", "Please sign in again."), mapper.parseErrorBody(response.bodyAsText()))
        assertEquals(ErrorData("Error", "Unable to process error response."), mapper.parseErrorBody("<html>"))

        assertEquals(ErrorData("Request Failed", "Request error: 401"), mapper.toErrorData(ClientRequestException(response, "")))
        // The same 401 response wrapped in ServerResponseException is titled "Server Error", so
        // the title follows the exception type and not the status code.
        assertEquals("Server Error", mapper.toErrorData(ServerResponseException(response, "")).title)
        assertEquals("Parsing Error", mapper.toErrorData(SerializationException("bad")).title)
        assertEquals("Network Error", mapper.toErrorData(IOException("down")).title)
        // Any other exception keeps its own message under the generic "Error" title.
        assertEquals(ErrorData("Error", "boom"), mapper.toErrorData(IllegalStateException("boom")))
    }

    @Test
    fun storedValuesSurviveANewInstance() = runBlocking {
        koin.get<KeyValueStore>().save("core_test", "kept")
        // A plain KeyValueStore() built outside Koin reads what the Koin instance saved, so the
        // value outlives the instance. Saving null removes the key, so the next read returns null.
        assertEquals("kept", KeyValueStore().get("core_test"))
        koin.get<KeyValueStore>().save("core_test", null)
        assertNull(KeyValueStore().get("core_test"))

        val bytes = byteArrayOf(1, 2, 3)
        koin.get<CacheStore>().save("core_test", bytes, "s1")
        // CacheStore keys each entry by both the name and the student id passed as the third
        // argument.
        assertContentEquals(bytes, CacheStore().load("core_test", "s1"))
        // an entry saved for one student is not read for another
        assertNull(CacheStore().load("core_test", "s2"))
    }
}

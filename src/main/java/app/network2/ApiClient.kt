/*
 * Wraps two HTTP calls, a nonce fetch and a check-in, and turns each outcome into an ApiResult.
 * Both switch to the dispatcher from DispatcherProvider. A non-success status is parsed by
 * ErrorMapper from the body text, and a thrown exception becomes an ErrorResult with no status
 * code. When a response carries contact info, it is set on getErrorState() at once and then saved
 * under "contact_info" in a coroutine on the injected scope, so the caller never waits for the
 * write.
 */
package app.network2

import app.data.CacheStore
import app.data.JsonConfig
import app.dpop.createAttestationProvider
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.platform.Platform
import app.platform.currentPlatform
import app.platform.getErrorState
import app.result.ApiResult
import com.selvario.models.CheckinRequest
import com.selvario.models.CheckinResponse
import com.selvario.models.NonceResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The scope must live longer than a single call, because saves launched on it can finish after the
 * method has returned its result.
 */
class ApiClient(
    private val httpClient: HttpClient,
    private val contactStore: CacheStore,
    private val errorParser: ErrorMapper,
    private val scope: CoroutineScope
) {
    /**
     * Runs on the IO dispatcher. A success with an empty body still gives SuccessResult, with null
     * data.
     */
    suspend fun fetchNonce(): ApiResult<NonceResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get("v1/i/nonce")

            if (response.status.isSuccess()) {
                val data =
                    response.body<NonceResponse?>()
                // Record immediately, persist in the background
                data?.contactInfo?.let { info ->
                    getErrorState().value = info
                    // The state is set before this launch, so readers see the new info even if the
                    // save fails. The empty catch keeps a failed write from reaching the result
                    // already returned.
                    scope.launch {
                        try {
                            val bytes = JsonConfig.json.encodeToString(info)
                                .encodeToByteArray()
                            contactStore.save("contact_info", bytes, null)
                        } catch (_: Exception) {
                        }
                    }
                }
                ApiResult.SuccessResult(data)
            } else {
                // The raw text goes to ErrorMapper. When the parsed data is null, nothing is
                // stored and only the title and message are returned.
                val errorResponse = response.bodyAsText()
                val errorData = errorParser.parseErrorBody(errorResponse)
                errorData.data?.let { info ->
                    getErrorState().value = info
                    scope.launch {
                        try {
                            val bytes = JsonConfig.json.encodeToString(info)
                                .encodeToByteArray()
                            contactStore.save("contact_info", bytes, null)
                        } catch (_: Exception) { }
                    }
                }
                // The HTTP code, for example 404, goes with the result, and errorJson carries the
                // same data that was just stored.
                ApiResult.ErrorResult(errorData.title, errorData.message, response.status.value, errorJson = errorData.data)
            }
        } catch (e: Exception) {
            // This also catches failures in decoding a success body, so a malformed success
            // response ends up here as an ErrorResult without a status code.
            val errorData = errorParser.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun checkin(
        request: CheckinRequest,
        nonce: String,
        serverKey: String
    ): ApiResult<CheckinResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {

                // Only Mac sends the request as an encrypted bundle built from the nonce, the server
                // key and the serialized request. Other platforms post the request object directly.
                val response: HttpResponse = if (currentPlatform() == Platform.Mac) {
                    // The payload is serialized with the default Json instance, not
                    // JsonConfig.json, which is used for the stored contact info.
                    val bundle = createAttestationProvider().encryptCheckinBundle(
                        nonce,
                        serverKey,
                        Json.encodeToString(request) // encrypt the serialized payload
                    )

                    httpClient.post(urlString = "v1/i/checkin") {
                        contentType(ContentType.Application.Json)
                        setBody(bundle)
                    }
                } else {
                    // Direct (non-encrypted) path
                    httpClient.post(urlString = "v1/i/checkin") {
                        contentType(ContentType.Application.Json)
                        setBody(request)
                    }
                }

                if (response.status.isSuccess()) {
                    // Unlike fetchNonce, a successful check-in stores no contact info and leaves
                    // the error state unchanged.
                    val data = response.body<CheckinResponse?>()
                    ApiResult.SuccessResult(data)

                } else {
                    val errorData = errorParser.parseErrorBody(response.bodyAsText())
                    errorData.data?.let { info ->
                        getErrorState().value = info
                    }
                    // The coroutine is launched even when errorData.data is null. It then does
                    // nothing, while the state update above is skipped for the same reason.
                    scope.launch {
                        errorData.data?.let { info ->
                            try {
                                val bytes = JsonConfig.json.encodeToString(info)
                                    .encodeToByteArray()
                                contactStore.save("contact_info", bytes, null)
                            } catch (_: Exception) { }
                        }
                    }
                    ApiResult.ErrorResult(errorData.title, errorData.message, response.status.value, errorJson = errorData.data)
                }
            } catch (e: Exception) {
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }

}

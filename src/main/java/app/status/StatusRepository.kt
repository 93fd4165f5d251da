/*
 * Fetches the student status over HTTP and wraps the outcome in an ApiResult. fetchStatus runs on
 * the dispatcher from DispatcherProvider and, on mobile platforms only, reads the device id and
 * push token and sends them as request headers. A successful response is decoded into the wrapper
 * type. A failed response has its body parsed by ErrorMapper. Any exception during the call is
 * also turned into an error result instead of being thrown.
 */
package app.status

import app.di7.DispatcherProvider
import app.di7.ServiceLocator
import app.device.DeviceIdHolder
import app.error.ErrorMapper
import app.platform.currentPlatform
import app.platform.isMobilePlatform
import app.result.ApiResult
import app.storage2.KeyValueStore
import com.selvario.models.ResponseWrapper
import com.selvario.models.StatusResponseModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class StatusRepository(
    private val httpClient: HttpClient,
    private val sessionStore: KeyValueStore,
    private val errorParser: ErrorMapper
) {
    private val json = Json {
        configureJson()
    }

    suspend fun fetchStatus(): ApiResult<ResponseWrapper<StatusResponseModel>> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                // On non-mobile platforms both values stay empty strings and no headers are added.
                val deviceId = if (isMobilePlatform()) {
                    DeviceIdHolder.getDeviceId()
                } else ""
                val token = if (isMobilePlatform()) {
                    // A missing push token becomes an empty string, so the header is still sent.
                    ServiceLocator.getPushTokenStore().getToken() ?: ""
                } else ""

                val response = httpClient.get("v1/student/status") {
                    // Device headers are only sent from mobile platforms
                    if (isMobilePlatform()) {
                        header("X-Device-Id", deviceId)
                        header("X-Firebase-Token", token)
                        header("X-Platform", currentPlatform().name.lowercase())
                    }
                }
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<ResponseWrapper<StatusResponseModel>>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorParser.parseErrorBody(errorBody)
                    // Keeps the numeric HTTP status, e.g. 404, next to the parsed title and
                    // message.
                    ApiResult.ErrorResult(errorData.title, errorData.message, response.status.value)
                }
            } catch (e: Exception) {
                // Covers network and decoding failures; this error result carries no status code.
                val errorData = errorParser.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }
    }

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }
}

/*
 * Each public call builds one Ktor request and hands it to the private call helper. The helper
 * runs the request on DispatcherProvider's dispatcher and turns the response into ApiResult. A
 * success status deserialises the body as the reified type, a non-success status goes through
 * ErrorMapper.parseErrorBody, and any exception goes through toErrorData.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.NotificationListResponse
import com.selvario.models.NotificationOpenRequest
import com.selvario.models.NotificationOpenResponse
import com.selvario.models.NotificationUnreadCountResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

/**
 * The notifications inbox: a cursor-paged list, opening one (which marks it read), marking all
 * read and the unread count. Failures come back as ErrorResult.
 */
class NotificationApi(
    private val client: HttpClient,
    private val errorMapper: ErrorMapper
) {
    /**
     * The cursor query parameter is added only when it is non-null, so null sends the request with
     * no cursor at all.
     */
    suspend fun fetchNotifications(cursor: String?): ApiResult<NotificationListResponse> =
        call { client.get("v1/app/notifications") { cursor?.let { parameter("cursor", it) } } }

    suspend fun openNotification(id: String): ApiResult<NotificationOpenResponse> =
        call {
            client.post("v1/app/notifications/open") {
                // The body is the notification id wrapped in NotificationOpenRequest, declared as
                // JSON.
                contentType(ContentType.Application.Json)
                setBody(NotificationOpenRequest(id = id))
            }
        }

    suspend fun markAllRead(): ApiResult<DefaultSuccessWrapper> =
        call { client.post("v1/app/notifications/read-all") }

    suspend fun fetchUnreadCount(): ApiResult<NotificationUnreadCountResponse> =
        call { client.get("v1/app/notifications/unread-count") }

    /**
     * Inline and reified are needed so that body<T>() knows the concrete response type at each
     * call site. Crossinline lets the request lambda run inside withContext's block. The try also
     * covers deserialisation, so a malformed success body becomes an ErrorResult.
     */
    private suspend inline fun <reified T> call(crossinline request: suspend () -> HttpResponse): ApiResult<T> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = request()
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<T>())
                } else {
                    val errorData = errorMapper.parseErrorBody(response.bodyAsText())
                    ApiResult.ErrorResult(errorData.title, errorData.message)
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        }
}

/*
 * Fetches a page of enrollment purchases over HTTP on a dispatcher from DispatcherProvider and
 * wraps the outcome in ApiResult. A 2xx body decodes into EnrollmentResponseWrapper, while other
 * statuses and thrown exceptions pass through ErrorMapper into an ErrorResult, so callers never
 * see an exception.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.EnrollmentResponseWrapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class EnrollmentApi constructor(
    private val httpClient: HttpClient,
    private val errorMapper: ErrorMapper
) {

    // Built once per instance; none of the requests below decode with it.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * By default this requests 12 items with no cursor, and filter and status are sent only when
     * they are non-null.
     */
    suspend fun fetchPurchases(
        cursor: String? = null,
        limit: Int = 12,
        filter: String? = null,
        status: String? = null,
    ): ApiResult<EnrollmentResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get("v1/app/enrollments/my-purchases") {
                // Ktor's parameter adds nothing for a null value, so a null cursor leaves out the
                // cursor key.
                parameter("cursor", cursor)
                parameter("limit", limit)
                filter?.let { parameter("filter", it) }
                status?.let { parameter("status", it) }

            }
            // isSuccess accepts status codes 200 through 299, so a 404, for example, takes the
            // error branch.
            if (response.status.isSuccess()) {
                val result = response.body<EnrollmentResponseWrapper>()
                ApiResult.SuccessResult(data = result)
            } else {
                // The body is read as raw text so the mapper can extract a title and message from
                // it.
                val responseText = response.bodyAsText()
                val apiError = errorMapper.parseErrorBody(responseText)
                ApiResult.ErrorResult(
                    title = apiError.title,
                    errorMessage = apiError.message
                )
            }
        } catch (e: Exception) {
            // Any failure during the request or decoding becomes an error result.
            val apiError = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = apiError.title,
                errorMessage = apiError.message
            )
        }
    }
}

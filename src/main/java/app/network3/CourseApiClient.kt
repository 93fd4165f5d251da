/*
 * Fetches subcategories, category course pages and section course pages with HTTP GET, and reports
 * every outcome as an ApiResult. Each method switches to the dispatcher from DispatcherProvider,
 * builds its path with ApiEndpoints and sends the request through httpClient. A 2xx status is
 * decoded into that method's response wrapper. Any other status has its body parsed by
 * errorMapper, and a thrown exception is converted by errorMapper too, so both kinds of failure
 * surface as an ErrorResult with a title and a message.
 */
package app.network3

import app.api.ApiEndpoints
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.CategoryCourseResponseWrapper
import com.selvario.models.CourseResponseWrapper
import com.selvario.models.SubcategoryResponseWrapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Wraps the course and category endpoints and turns every outcome into an ApiResult, so callers
 * branch on SuccessResult or ErrorResult instead of catching.
 */
class CourseApiClient(
    private val httpClient: HttpClient,
    private val fallbackClient: HttpClient,
    private val errorMapper: ErrorMapper
) {

    /**
     * Built once per client instance with the relaxed decoding settings from configureJson.
     */
    private val json = Json {
        configureJson(this)
    }

suspend fun fetchSubcategories(
    categoryId: String?
): ApiResult<SubcategoryResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
    try {
        val endpoint = ApiEndpoints.categorySubcategoriesPath(categoryId)

        val response = httpClient.get {
            url(endpoint)
        }

        // Only 200 through 299 count as success, so a 304 or a 404, for example, falls to the else
        // branch and is reported as an error.
        if (response.status.value in 200..299) {
            ApiResult.SuccessResult(
                data = response.body<SubcategoryResponseWrapper>()
            )
        } else {
            // The error body is read as raw text and handed to errorMapper, which derives the
            // title and message from it.
            val errorBody = response.bodyAsText()
            val errorData = errorMapper.parseErrorBody(errorBody)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    } catch (e: Exception) {
        // Also covers a failure while decoding a 2xx body, because the body() call sits inside the
        // try.
        val errorData = errorMapper.toErrorData(e)
        ApiResult.ErrorResult(errorData.title, errorData.message)
    }
}

    suspend fun fetchCategoryCourses(
        categoryId: String?,
        subCategoryId: String? = null,
        subCategoryIdLowerLevel: String? = null,
        cursor: String? = null,
        limit: Int? = 9
    ): ApiResult<CategoryCourseResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val endpoint = ApiEndpoints.categoryContentPath(categoryId)

            val response = httpClient.get {
                url(endpoint)
                // Ktor's parameter skips null values, so a null cursor is left out of the query,
                // while the default limit adds limit=9.
                parameter("cursor", cursor)
                parameter("limit", limit)
                // Each sub-category filter is added only when it is non-null.
                subCategoryId?.let { parameter("subCategoryId", it) }
                subCategoryIdLowerLevel?.let { parameter("subCategoryIdLowerLevel", it) }
            }

            if (response.status.value in 200..299) {
                ApiResult.SuccessResult(
                    data = response.body<CategoryCourseResponseWrapper>()
                )
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }

    suspend fun fetchCourses(
        sectionId: String,
        cursor: String? = null,
        limit: Int? = 9
    ): ApiResult<CourseResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // sectionId is non-null here, and only cursor and limit are sent as query parameters.
            val endpoint = ApiEndpoints.sectionPath(sectionId)

            val response = httpClient.get {
                url(endpoint)
                parameter("cursor", cursor)
                parameter("limit", limit)
            }

            if (response.status.value in 200..299) {
                ApiResult.SuccessResult(
                    data = response.body<CourseResponseWrapper>()
                )
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(errorData.title, errorData.message)
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }
}

/**
 * ignoreUnknownKeys tolerates extra fields and isLenient accepts relaxed JSON. coerceInputValues
 * replaces a null or an unknown enum value with the property's default when that property has one.
 */
private fun configureJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.isLenient = true
    builder.coerceInputValues = true
}

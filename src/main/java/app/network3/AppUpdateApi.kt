/*
 * Asks the server whether an app update exists for a platform and version, and wraps the outcome
 * in ApiResult. The request runs on the dispatcher from DispatcherProvider. A 2xx response is read
 * as AppUpdateResponse. A non-2xx body and any thrown exception are both turned into an
 * ErrorResult by ErrorMapper, so callers get a result value instead of an exception.
 */
package app.network3

import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.AppUpdateResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext

class AppUpdateApi(
    private val client: HttpClient,
    private val errorHandler: ErrorMapper
) {
    suspend fun checkUpdate(platform: String, versionCode: Long, version: String?): ApiResult<AppUpdateResponse> =
        withContext(DispatcherProvider.getDispatcher()){
        try {
            val response = client.get("v1/app/update-check") {
                parameter("platform", platform)
                // The version name is preferred; the numeric code is only sent without it
                if (version != null) {
                    parameter("version", version)
                } else {
                    parameter("versionCode", versionCode)
                }
            }
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(response.body<AppUpdateResponse>())
            } else {
                // The body is read as raw text so ErrorMapper can pull a title and message out of
                // it, even though it is not an AppUpdateResponse.
                val errorBody = response.bodyAsText()
                errorHandler.parseErrorBody(errorBody).let {
                    ApiResult.ErrorResult(it.title, it.message)
                }
            }
        }catch (e: Exception) {
            val errorData = errorHandler.toErrorData(e)
            ApiResult.ErrorResult(errorData.title, errorData.message)
        }
    }
}

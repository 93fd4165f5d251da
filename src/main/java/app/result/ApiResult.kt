/*
 * Result wrapper: a success holds only data, and an error holds a title, a message, an optional
 * status code and an error body, with data always null.
 */
package app.result

import com.selvario.models.ErrorDataResponse

sealed class ApiResult<T>(
    val data: T? = null,
    val title: String? = null,
    val errorMessage: String? = null,
    val statusCode: Int? = null,
    private val errorJson: ErrorDataResponse? = null
) {
    class SuccessResult<T : Any?>(data: T? = null) : ApiResult<T>(data)

    /**
     * errorJson is private to ApiResult, so callers cannot read it.
     */
    class ErrorResult<T : Any?>(title: String?, errorMessage: String?, statusCode: Int? = null, errorJson: ErrorDataResponse? = null) : ApiResult<T>(null, title, errorMessage, statusCode, errorJson)
}

/*
 * Wraps the student login, sign-up, OTP and password-reset HTTP endpoints, plus an app login-info
 * lookup, in suspend functions that each switch to the dispatcher from DispatcherProvider before
 * doing network work. Six of the functions share one shape: POST the request object as the body
 * through primaryClient, parse the error body with ErrorMapper.parseErrorBody on a non-2xx status,
 * decode the typed wrapper on success, and pass any thrown Exception to ErrorMapper.toErrorData.
 * fetchLoginInfo instead sends a GET through secondaryClient and collapses every failure to null.
 * The class holds no mutable fields of its own, so its functions do not depend on each other's
 * call order.
 */
package api

import app.api.ApiConfig
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import app.result.ApiResult
import com.selvario.models.DefaultSuccessWrapper
import com.selvario.models.LoginInfoData
import com.selvario.models.LoginInfoResponseWrapper
import com.selvario.models.LoginRequest
import com.selvario.models.LoginResponseWrapper
import com.selvario.models.NewRegisterRequest
import com.selvario.models.OtpRequest
import com.selvario.models.RegisterResponseWrapper
import com.selvario.models.SignUpInitialRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * API service for the login and registration endpoints.
 * Request functions return ApiResult<T>, turning HTTP errors and exceptions into error results;
 * fetchLoginInfo returns null instead.
 */
class ApiService(
    private val primaryClient: HttpClient,
    private val secondaryClient: HttpClient,
    private val errorMapper: ErrorMapper,
) {

    /**
     * The request runs on DispatcherProvider.getDispatcher() whatever context the caller uses. A
     * success is wrapped in SuccessResult with the decoded data.
     */
    suspend fun login(request: LoginRequest): ApiResult<LoginResponseWrapper> {
        // The try sits inside withContext so that the status branch, the success path and the
        // catch all produce the block's value. Each labelled return@withContext exits only that
        // block, and the function then returns what the block produced.
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                // The relative path is resolved against whatever default request settings
                // primaryClient was built with. setBody relies on the client's installed
                // serializer to encode the request object.
                val response: HttpResponse =
                    primaryClient.request("v1/student/login") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                // isSuccess is true only for 2xx statuses, so a response such as 401 or 500 takes
                // this branch and never reaches the typed decode below.
                if (!response.status.isSuccess()) {
                    // The body is read as raw text so the mapper can parse it whatever its shape.
                    // It is read inside the try, so if reading or parseErrorBody throws, the catch
                    // below handles it through toErrorData instead.
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                // body() decodes into LoginResponseWrapper through the client's content
                // negotiation. Malformed or mismatched JSON throws here, and the catch turns that
                // into an ErrorResult rather than letting it reach the caller.
                val data: LoginResponseWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                // Network failures, timeouts and decoding errors all end here. They are reduced to
                // the same title and message pair as server error responses, so callers handle a
                // single ErrorResult shape.
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    /**
     * Same flow as login, against the initiate-register path. Success decodes to
     * DefaultSuccessWrapper, so only that generic success payload reaches the caller.
     */
    suspend fun initiateSignUp(request: SignUpInitialRequest): ApiResult<DefaultSuccessWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response: HttpResponse =
                    primaryClient.request("v1/student/initiate-register") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                val data: DefaultSuccessWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    /**
     * sendOtp and resendOtp take the same OtpRequest and the same result type, and differ only in
     * the path they POST to.
     */
    suspend fun sendOtp(request: OtpRequest): ApiResult<DefaultSuccessWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response: HttpResponse =
                    primaryClient.request("v1/otp/send") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                val data: DefaultSuccessWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    suspend fun resendOtp(request: OtpRequest): ApiResult<DefaultSuccessWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response: HttpResponse =
                    primaryClient.request("v1/otp/resend") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                val data: DefaultSuccessWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    /**
     * register and resetPassword both take NewRegisterRequest and decode RegisterResponseWrapper,
     * differing only in the endpoint path, so a change to either model affects both calls.
     */
    suspend fun register(request: NewRegisterRequest): ApiResult<RegisterResponseWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response: HttpResponse =
                    primaryClient.request("v1/student/register") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                val data: RegisterResponseWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    suspend fun resetPassword(request: NewRegisterRequest): ApiResult<RegisterResponseWrapper> {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response: HttpResponse =
                    primaryClient.request("v1/student/reset-password") {
                        method = HttpMethod.Post
                        setBody(request)
                    }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    return@withContext ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }

                val data: RegisterResponseWrapper = response.body()
                return@withContext ApiResult.SuccessResult(data)
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                return@withContext ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }
    }

    /**
     * Unlike the other functions this returns no ApiResult. A non-2xx status, a network error or a
     * decoding failure all give null. If the wrapper's data field can itself be null, that case
     * also gives null, and the caller cannot tell it apart from a failure.
     */
    suspend fun fetchLoginInfo(): LoginInfoData? {
        return withContext(DispatcherProvider.getDispatcher()) {
            try {
                // This goes through secondaryClient with a full URL built from
                // ApiConfig.baseUrl. The other calls pass a relative path to
                // primaryClient. baseUrl is joined directly, so it must end with a slash for the
                // path to form correctly.
                val response: HttpResponse =
                    secondaryClient.request("${ApiConfig.baseUrl}v1/app/login-info") {
                        // This fixed header is set only on this request; the other functions in
                        // this class send only what their client adds by default.
                        header("sim", "sampleacademy")
                        method = HttpMethod.Get
                    }

                // No error body is read on this path, so the server's error message is dropped
                // rather than passed to ErrorMapper.
                if (!response.status.isSuccess()) {
                    return@withContext null
                }

                // Only the wrapper's data field is returned, and any other fields in the response
                // are discarded.
                val wrapper: LoginInfoResponseWrapper = response.body()
                wrapper.data
            } catch (e: Exception) {
                // The exception is swallowed without going through errorMapper, so no title or
                // message is produced for this call.
                null
            }
        }
    }

    private val json = Json {
        ignoreUnknownKeys = true  // Ignore unknown keys in JSON
        isLenient = true          // Allow lenient JSON parsing
        coerceInputValues = true  // Coerce input values (e.g., null to default for non-nullable types)
    }
}

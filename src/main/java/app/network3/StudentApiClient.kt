/*
 * Wraps the student-facing HTTP endpoints (home, logout, account deletion, terms, Zoom signature
 * and join/leave, profile, avatar and transactions) in suspend functions that each return an
 * ApiResult. Each call moves onto the dispatcher from DispatcherProvider and sends one request
 * through the injected Ktor HttpClient using a relative path. A 2xx status is decoded into a typed
 * wrapper and returned as SuccessResult. A non-2xx body goes to errorMapper.parseErrorBody, and a
 * thrown exception goes to errorMapper.toErrorData; both end as an ErrorResult with a title and a
 * message. Calls share only the client and the mapper, so they need no particular order.
 */
package app.network3

import com.selvario.models.AccountDeletionRequestBody
import com.selvario.models.AccountDeletionResponseWrapper
import com.selvario.models.AvatarUploadResponseWrapper
import com.selvario.models.HomeResponseWrapper
import com.selvario.models.StudentProfileResponseWrapper
import com.selvario.models.TermsResponseWrapper
import com.selvario.models.TransactionDetailResponse
import com.selvario.models.TransactionListResponse
import com.selvario.models.UpdateProfileRequest
import com.selvario.models.UpdateProfileResponseWrapper
import com.selvario.models.ZoomSignatureResponseWrapper
import app.device.DeviceIdHolder
import app.di7.DispatcherProvider
import app.error.ErrorMapper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import app.di7.ServiceLocator
import app.platform.isMobilePlatform
import app.result.ApiResult

/**
 * Calls the student endpoints and wraps each outcome in an [ApiResult].
 */
class StudentApiClient(
    private val httpClient: HttpClient,
    private val errorMapper: ErrorMapper
) {
    private val json = Json { configureJson(this) }

    /**
     * Fetches the home screen data. Every method here runs on DispatcherProvider.getDispatcher() and
     * maps each outcome to SuccessResult or ErrorResult in the same way.
     */
    suspend fun fetchHome(): ApiResult<HomeResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        // The try covers both the request and the decoding of the body, so a 2xx response whose
        // JSON does not fit HomeResponseWrapper also lands in the catch and becomes an ErrorResult
        // instead of escaping to the caller.
        try {
            val response = httpClient.get("v1/app/home")
            // isSuccess accepts any status from 200 to 299; a 401, 404 or 500 takes the else
            // branch and is read as an error payload.
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(response.body<HomeResponseWrapper>())
            } else {
                // The raw text is read so that the mapper can pull a title and message out of
                // whatever error body the server returned.
                val errorBody = response.bodyAsText()
                // The ErrorResult built below carries only the title and message from the mapper's
                // result.
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            // Network failures and exceptions thrown while decoding are turned into the same title
            // and message shape as server errors, so callers handle a single error form.
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }

    /**
     * Sends an account deletion request and returns the server's confirmation wrapper.
     */
    suspend fun deleteAccount(reason: String, message: String?): ApiResult<AccountDeletionResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v1/student/account-deletion-request") {
                    // A blank optional message is sent as null rather than as whitespace: "   "
                    // becomes null, while "Too many emails" is kept unchanged; the reason is
                    // passed through as given.
                    setBody(AccountDeletionRequestBody(reason = reason, message = message?.takeIf { it.isNotBlank() }))
                }
                if (response.status.isSuccess()) {
                    // The body is requested as a nullable type, so the SuccessResult payload may
                    // be null and callers must allow for that.
                    ApiResult.SuccessResult(response.body<AccountDeletionResponseWrapper?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    /**
     * Logs the student out and decodes the reply as a HomeResponseWrapper; on mobile it also
     * reports which device and push token are being signed out.
     */
    suspend fun logout(): ApiResult<HomeResponseWrapper> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            // Only mobile platforms report their device id and push token on logout
            val payload = if (isMobilePlatform()) {
                // The device id comes from the process-wide DeviceIdHolder and is not passed in by
                // the caller.
                val deviceId = DeviceIdHolder.getDeviceId()
                val pushTokenStore = ServiceLocator.getPushTokenStore()
                // A missing push token is sent as an empty string rather than null, so the
                // deviceToken key always holds a string on mobile.
                val fcmToken = pushTokenStore.getToken().orEmpty()
                mapOf(
                    "deviceId" to deviceId,
                    "deviceToken" to fcmToken
                )
            } else {
                // This empty map is never sent, because the request block below sets a body only
                // on mobile.
                emptyMap()
            }

            val response = httpClient.post("v1/student/logout") {
                // This second isMobilePlatform check must agree with the one that built the
                // payload; on other platforms the POST goes out with no body and no JSON content
                // type.
                if (isMobilePlatform()) {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }
            }
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(response.body<HomeResponseWrapper>())
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }

    /**
     * Fetches CMS content for the app, chosen by the type query parameter.
     */
    suspend fun fetchTerms(type: String): ApiResult<TermsResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.get("v1/cms/app") {
                    // The type goes into the query string, so fetchTerms("privacy") requests
                    // v1/cms/app?type=privacy.
                    parameter("type", type)
                }
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<TermsResponseWrapper>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    /**
     * Fetches a Zoom signature for one meeting; the payload type is nullable, as in the other
     * profile and transaction calls.
     */
    suspend fun fetchZoomSignature(meetingId: String): ApiResult<ZoomSignatureResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.get("v1/app/zoom") {
                    // The meeting id is sent as the query parameter "id", for example
                    // v1/app/zoom?id=123.
                    parameter("id", meetingId)
                }
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<ZoomSignatureResponseWrapper?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    /**
     * Tells the server that the student joined a meeting; reservationId is optional.
     */
    suspend fun joinZoom(
        meetingDbId: String,
        collectionId: String,
        reservationId: String?
    ): ApiResult<Unit> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.post("v1/app/zoom/join") {
                contentType(ContentType.Application.Json)
                // The map always holds all three keys, so a null reservationId is passed to the
                // serializer as a null value and not left out.
                setBody(
                    mapOf(
                        "meetingDbId" to meetingDbId,
                        "collectionId" to collectionId,
                        "reservationId" to reservationId
                    )
                )
            }
            if (response.status.isSuccess()) {
                // Any response body is ignored; a Unit result tells the caller only that the
                // status was 2xx.
                ApiResult.SuccessResult(Unit)
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }

    /**
     * Pairs with joinZoom and sends the same two identifiers, but with no reservation id.
     */
    suspend fun leaveZoom(
        meetingDbId: String,
        collectionId: String
    ): ApiResult<Unit> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.post("v1/app/zoom/leave") {
                contentType(ContentType.Application.Json)
                setBody(
                    mapOf(
                        "meetingDbId" to meetingDbId,
                        "collectionId" to collectionId
                    )
                )
            }
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(Unit)
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }

    /**
     * Reads the profile from the same path that updateProfile sends its PATCH to.
     */
    suspend fun fetchProfile(): ApiResult<StudentProfileResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.get("v1/student/profile")
                if (response.status.isSuccess()) {
                    // The payload may be null, since the body is decoded as a nullable type.
                    ApiResult.SuccessResult(response.body<StudentProfileResponseWrapper?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    suspend fun updateProfile(request: UpdateProfileRequest): ApiResult<UpdateProfileResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                // PATCH sends the whole UpdateProfileRequest serialized as JSON; which fields
                // change on the server depends on what that object contains.
                val response = httpClient.patch("v1/student/profile") {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<UpdateProfileResponseWrapper?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    /**
     * Uploads the given image bytes as the new avatar in a multipart form.
     */
    suspend fun uploadAvatar(bytes: ByteArray): ApiResult<AvatarUploadResponseWrapper> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                val response = httpClient.post("v1/student/profile/avatar") {
                    // The form has a single part named "avatar" that holds the raw bytes.
                    setBody(MultiPartFormDataContent(formData {
                        append(
                            key = "avatar",
                            value = bytes,
                            headers = Headers.build {
                                // The part is always labeled image/jpeg, whatever the bytes hold,
                                // so callers must pass JPEG data for the label to be right.
                                append("Content-Type", "image/jpeg")
                                // The fixed filename avatar.jpg is sent on every upload; the
                                // server receives the same name each time.
                                append("Content-Disposition", "filename=\"avatar.jpg\"")
                            }
                        )
                    }))
                }
                if (response.status.isSuccess()) {
                    ApiResult.SuccessResult(response.body<AvatarUploadResponseWrapper?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    /**
     * Fetches one page of transactions; with no arguments it asks for page 1 with 20 entries and
     * no status filter.
     */
    suspend fun fetchTransactions(
        page: Int = 1,
        limit: Int = 20,
        status: String? = null
    ): ApiResult<TransactionListResponse> = withContext(DispatcherProvider.getDispatcher()) {
        try {
            val response = httpClient.get("v1/student/transactions") {
                // Parameters are added to the URL here and are not checked first; a page of 0 or a
                // negative limit is sent as it is.
                url {
                    parameters.append("page", page.toString())
                    parameters.append("limit", limit.toString())
                    // Unlike the null reservationId in joinZoom, a null status is left out
                    // completely: fetchTransactions(page = 2, status = "paid") builds
                    // ?page=2&limit=20&status=paid, and fetchTransactions() builds
                    // ?page=1&limit=20.
                    status?.let {
                        parameters.append("status", it)
                    }
                }
            }
            if (response.status.isSuccess()) {
                ApiResult.SuccessResult(response.body<TransactionListResponse?>())
            } else {
                val errorBody = response.bodyAsText()
                val errorData = errorMapper.parseErrorBody(errorBody)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        } catch (e: Exception) {
            val errorData = errorMapper.toErrorData(e)
            ApiResult.ErrorResult(
                title = errorData.title,
                errorMessage = errorData.message
            )
        }
    }

    /**
     * Fetches one transaction by its id.
     */
    suspend fun fetchTransactionDetail(transactionId: String): ApiResult<TransactionDetailResponse> =
        withContext(DispatcherProvider.getDispatcher()) {
            try {
                // The id becomes the last path segment, so "abc123" requests
                // v1/student/transactions/abc123.
                val response = httpClient.get("v1/student/transactions/$transactionId")
                if (response.status.isSuccess()) {
                    // As with the list call, a 2xx reply is decoded as a nullable type, so the
                    // payload may be null.
                    ApiResult.SuccessResult(response.body<TransactionDetailResponse?>())
                } else {
                    val errorBody = response.bodyAsText()
                    val errorData = errorMapper.parseErrorBody(errorBody)
                    ApiResult.ErrorResult(
                        title = errorData.title,
                        errorMessage = errorData.message
                    )
                }
            } catch (e: Exception) {
                val errorData = errorMapper.toErrorData(e)
                ApiResult.ErrorResult(
                    title = errorData.title,
                    errorMessage = errorData.message
                )
            }
        }

    private fun configureJson(jsonBuilder: JsonBuilder) {
        jsonBuilder.prettyPrint = true
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.coerceInputValues = true
    }

}
